/*
 * Lists four server environments, each pairing a core API ServerAddress with a parking API
 * ServerAddress, both built from an HTTPS base URL and an identifier string specific to that
 * environment and API.
 */
package online.fendetor.api

enum class ServerDef(val coreAPI: ServerAddress, val parkingAPI: ServerAddress) {
    DevDev(
        ServerAddress("https://coreapi-devdev.mobility.example", "CORE_API_KEY_DEVDEV"),
        ServerAddress("https://parkingapi-devdev.mobility.example", "PARKING_API_KEY_DEVDEV"),
    ),
    DevTest(
        ServerAddress(
            "https://coreapi-devtest.mobility.example", "CORE_API_KEY_DEVTEST"
        ), ServerAddress(
            "https://parkingapi-devtest.mobility.example", "PARKING_API_KEY_DEVTEST"
        )
    ),
    /**
     * The core and parking host names here carry no environment suffix, unlike the other three
     * entries.
     */
    ProdProd(
        ServerAddress("https://coreapi.mobility.example", "CORE_API_KEY_PRODPROD"),
        ServerAddress("https://parkingapi.mobility.example", "PARKING_API_KEY_PRODPROD"),
    ),
    ProdTest(
        ServerAddress(
            "https://coreapi-prodtest.mobility.example", "CORE_API_KEY_PRODTEST"
        ),
        ServerAddress(
            "https://parkingapi-prodtest.mobility.example", "PARKING_API_KEY_PRODTEST"
        )
    )
}
