#!/bin/bash
# Build step run by Maven in generate-sources (pom.xml, exec-maven-plugin):
# unpacks the AAR dependencies onto the classpath, runs aapt once over the app's and the AARs'
# resources (R classes and target/resources.apk), writes Robolectric's test_config.properties and
# makes the backend stand-in's key and trust stores.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/stub-server"

res_args=()
packages=()
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# AARs the tests need (Robolectric's androidx.test monitor): classes only, onto the test classpath.
for aar in "$T"/test-aar-files/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/test-aars/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" classes.jar -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$T/test-classes" -x 'META-INF/*' 2>/dev/null || true
        touch "$dir/.done"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=online.fendetor
PROPS

# The backend stand-in's self-signed certificate, and a trust store holding it for the app's JVM.
S=$T/stub-server
if [ ! -f "$S/truststore.jks" ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias server \
        -dname "CN=coreapi-devtest.mobility.example" \
        -ext "SAN=dns:coreapi-devtest.mobility.example,dns:parkingapi-devtest.mobility.example,dns:localhost" \
        -keystore "$S/server.jks" -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -rfc -alias server -keystore "$S/server.jks" -storepass changeit -file "$S/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file "$S/server.crt" \
        -keystore "$S/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
