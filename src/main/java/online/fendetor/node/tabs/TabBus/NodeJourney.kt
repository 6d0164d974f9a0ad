/*
 * Renders one journey search result as a list row: NodeJourney binds a Journey to a Presenter that
 * its companion creates from the ticket layout, and a nested adapter fills a horizontal
 * RecyclerView with one cell per journey part. bind sets a weekday or today label, the trip
 * duration, an arrival clock time worked out from now plus the duration, and a departure display
 * chosen from the minutes until the first non-walking part leaves. Each bind pushes the journey's
 * parts into the Presenter's adapter, so a Presenter bound again shows the new journey's parts.
 * The time helpers from NodeJourneyKt.kt supply calendar fields and zero padding.
 */
package online.fendetor.node.tabs.TabBus

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar
import java.util.Date
import java.util.Locale

import online.fendetor.App
import online.fendetor.R
import online.fendetor.api.ApiSearchResults.Journey
import online.fendetor.find
import online.fendetor.dpToPx
import online.fendetor.findText
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.node.Node
import online.fendetor.rv_decorations.JourneyPartDecoration

class NodeJourney(app: App, private val journey: Journey) : Node(app) {
    /**
     * The companion both names the row layout and builds Presenters; its init puts it into
     * viewHolderMap under nodeId, the same key every NodeJourney returns as its own nodeId.
     */
    private companion object : NodeRegistry() {
        override val layout = R.layout.bus_ticket_item_layout
        /**
         * Taken from the class itself, so all NodeJourney instances share one key.
         */
        private val nodeId = NodeJourney::class.hashCode()

        init {
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View) = Presenter(root)
    }

    /**
     * Holds view references looked up once from the row root, plus the parts adapter; onUnbind
     * does nothing, so views keep their last bound state until the next bind overwrites them.
     */
    private class Presenter(root: View) : NodePresenter(root) {
        override fun onUnbind() {}

        val departureLabelFirst = root.findText(R.id.arrival_label_p1)
        val departureLabelDay = root.findText(R.id.arrival_datetime)

        val departureTravelTime = root.findText(R.id.travel_time_text)
        val departureTimeOfArrival = root.findText(R.id.time_of_arrival)

        val departureTimeMinLabel = root.findText(R.id.arrival_min)
        val departureTimeSmall = root.findText(R.id.arrival_time_small)
        val departureTimeLarge = root.findText(R.id.arrival_time_large)

        val jpRecyclerView = root.find<RecyclerView>(R.id.link_rv_container)
        var jp: List<Journey.Part> = emptyList()
        var jpAdapter: NodeJourneyAdapter? = null

        /**
         * Runs after jp and the view fields above are set, so the adapter starts on an empty list
         * and already exists when createJourneyPartRv attaches it.
         */
        init {
            jpAdapter = NodeJourneyAdapter(root.context, jp)
            createJourneyPartRv(root.context)
        }

        /**
         * With a null context nothing is set, leaving the RecyclerView with no layout manager or
         * adapter; otherwise parts are laid out left to right in one row with a
         * JourneyPartDecoration built on the short arrow drawable.
         */
        fun createJourneyPartRv(c: Context?) {
            App.log("jpAdapterInit: Init")
            c?.let { context ->

                val mDividerItemDecoration =
                    JourneyPartDecoration(context, R.drawable.arrow_black_short, 24f, 0f, 7.5f, 7.5f)

                jpRecyclerView.apply {
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    adapter = jpAdapter
                    addItemDecoration(mDividerItemDecoration)
                }
            }
        }
    }

    /**
     * Equal to the companion's registry key, which ties this node to the Presenter type cast to in
     * bind.
     */
    override val nodeId = NodeJourney.nodeId

    /**
     * Payloads are ignored, so every bind is a full rebind.
     */
    override fun bind(np: NodePresenter, pos: Int) = bind(np, pos, emptyList())

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {

        np as Presenter
        val journeyParts = journey.parts
        val tripDuration = journey.tripDuration

        // journeyParts[0] throws if the journey has no parts; the first part's departure, even
        // when it is a walk, decides the day label.
        val departureDate = journeyParts[0].departureTimeAsDate

        val arrivalDateDay = getDateDay(departureDate)
        np.jp = journeyParts
        // jp is set first so the Presenter and its adapter refer to the same list.
        np.jpAdapter?.updateAdapter(np.jp)

        App.log("adapterCount: ${np.jpAdapter?.itemCount}")

        // The departure's calendar date is compared with today's, so only a departure today is
        // labelled as today.
        if (DateUtils.isToday(departureDate.time)) {
            np.departureLabelDay.setText(R.string.linkarrival_label_today)
        } else {
            // A weekday name in the default locale, such as "Friday".
            np.departureLabelDay.text = arrivalDateDay
        }

        // A duration of 25 shows "25m".
        np.departureTravelTime.text = "${tripDuration}m"

        // time of arrival
        val tripDurationDate = getDateByTripDuration(tripDuration)
        // Arrival is now plus the trip duration, not the first departure plus duration: at 14:50
        // with 25 minutes this shows "15:15".
        val hrs = getDatePart(tripDurationDate, "hrs")
        val mins = getDatePart(tripDurationDate, "mins")
        np.departureTimeOfArrival.text = "${timeToDoubleDigit(hrs)}:${timeToDoubleDigit(mins)}"

        // departure in mins
        val firstNonWalkSection = findFirstNonWalk(journeyParts)
        // Null when no part is non-walking, including an empty list.
        val departureAsMin = firstNonWalkSection?.let { calcDepartureTimeInMin(it) }

        App.log("departureAsMin: $departureAsMin")

        if (departureAsMin != null) {
            when {
                // Cases: 1 to 14 minutes gives the large countdown, 15 or more the clock time, and
                // zero or below the placeholder.
                departureAsMin > 0 -> {
                    // The countdown hides the weekday and gives the first label 4dp right padding;
                    // 7 shows "07", 12 shows "12".
                    if (departureAsMin < 15) {
                        departureLabelStateChange(np.departureLabelFirst, 4f)
                        setVisibilityLarge(np)
                        if (departureAsMin < 10) {
                            np.departureTimeLarge.text = timeToDoubleDigit(departureAsMin)
                        } else {
                            np.departureTimeLarge.text = departureAsMin.toString()
                        }
                    } else {
                        // Shows the clock time of the journey's first part, which may be a walk,
                        // e.g. "15:42", with the weekday visible and no right padding.
                        setVisibilitySmall(np)
                        val hrs = getDatePart(journeyParts[0].departureTimeAsDate, "hrs")
                        val min = getDatePart(journeyParts[0].departureTimeAsDate, "mins")
                        np.departureTimeSmall.text = "${timeToDoubleDigit(hrs)}:${timeToDoubleDigit(min)}"
                        departureLabelStateChange(np.departureLabelFirst, 0f)
                    }
                }
                else -> {
                    // Zero or negative means departure is less than a whole minute away or already
                    // passed.
                    setVisibilitySmall(np)
                    np.departureTimeSmall.text = "-- : --"
                    departureLabelStateChange(np.departureLabelFirst, 0f)
                }
            }
        } else { // departureAsMin == null
            // Reached when every part is walking.
            setVisibilitySmall(np)
            np.departureTimeSmall.text = "-- : --"
            departureLabelStateChange(np.departureLabelFirst, 0f)

        }
    }

    /**
     * Small mode shows the clock or placeholder text with the weekday label and hides the
     * countdown and its minute label; every bind path applies exactly one of the two modes, so
     * nothing from an earlier bind stays visible.
     */
    private fun setVisibilitySmall(np: Presenter) {
        np.departureTimeSmall.setVisible()
        np.departureTimeLarge.setGone()
        np.departureTimeMinLabel.setGone()
        np.departureLabelDay.setVisible()
    }

    private fun setVisibilityLarge(np: Presenter) {
        np.departureLabelDay.setGone()
        np.departureTimeSmall.setGone()
        np.departureTimeLarge.setVisible()
        np.departureTimeMinLabel.setVisible()
    }

    /**
     * Only the right padding changes; pRight is in dp and passed through app.dpToPx.
     */
    private fun departureLabelStateChange(v: TextView, pRight: Float) {
        v.setPadding(
            v.paddingLeft,
            v.paddingTop,
            app.dpToPx(pRight), v.paddingBottom
        )
    }

    /**
     * Milliseconds until departure, measured at bind time, divided down and truncated toward zero:
     * 90 s gives 1, -30 s gives 0, -90 s gives -1.
     */
    private fun calcDepartureTimeInMin(jp: Journey.Part): Int {
        App.log("NonWalkTimeFirst: ${jp.departureTimeAsDate}")
        val departureAsMilis = jp.departureTimeAsDate.time - Date().time
        App.log("departure: $departureAsMilis")
        return (departureAsMilis / 1000 / 60).toInt()
    }

    // get date parts
    private fun getDatePart(date: Date, part: String): Int {
        // Uses the default time zone of Calendar.getInstance(); any part key other than the three
        // returns 0.
        val calendarInstance = Calendar.getInstance()
        calendarInstance.time = date
        return when (part) {
            "day" -> calendarInstance.get(Calendar.DAY_OF_MONTH)
            "hrs" -> calendarInstance.get(Calendar.HOUR_OF_DAY)
            "mins" -> calendarInstance.get(Calendar.MINUTE)
            else -> 0
        }
    }

    /**
     * Full weekday name in the default locale and time zone.
     */
    private fun getDateDay(date: Date): String {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
    }

    /**
     * Same format, for the current moment.
     */
    private fun getTodayDayString(): String {
        val calendarInstance = Calendar.getInstance()
        calendarInstance.time = Date()
        return calendarInstance.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
    }

    /**
     * Linear scan returning the first part whose isWalking() is false.
     */
    private fun findFirstNonWalk(jps: List<Journey.Part>): Journey.Part? {
        for (i in 0 until jps.size) {
            if (!jps[i].isWalking()) {
                return jps[i]
            }
        }
        return null
    }

    /**
     * Nested, not inner, so it has no NodeJourney instance; its getDatePart calls resolve to the
     * top-level function.
     */
    private class NodeJourneyAdapter constructor(private val c: Context, journeyParts: List<Journey.Part>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var jparts = journeyParts

        /**
         * View type codes from getItemViewType; onCreateViewHolder throws for any other value.
         */
        val typeWalking = 1
        val typeLink = 2

        override fun getItemCount(): Int {
            return jparts.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            when (viewType) {
                typeWalking -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.link_walk_layout, parent, false)
                    viewHolder = WalkingViewHolder(view)
                }

                typeLink -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.link_busline_layout, parent, false)
                    viewHolder = LinkViewHolder(view)
                }

                else -> throw IllegalStateException("unsupported item type")
            }
            return viewHolder
        }

        /**
         * The holder class, set by the view type, decides which fields are filled.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val jp = jparts[position]

            when (holder) {
                is WalkingViewHolder -> {
                    // Shows the part's duration as a plain number.
                    val d = jp.duration
                    holder.walkerDistance.text = d.toString()
                }

                is LinkViewHolder -> {
                    val routeNum = jp.route?.shortName
                    val routeColor = jp.route?.color
                    val routeType = jp.route?.type
                    val linkTime = jp.departureTimeAsDate

                    // A missing route or short name falls back to NOT_FOUND.
                    holder.routeNum.text = routeNum ?: NOT_FOUND

                    // Tints the route number's background: black without a colour, otherwise the
                    // parsed string; Color.parseColor throws IllegalArgumentException for strings
                    // it can't parse, such as hex without a leading #.
                    if (routeColor == null) {
                        holder.routeNum.background
                            .setColorFilter(
                                ContextCompat.getColor(c, R.color.colorBlack),
                                PorterDuff.Mode.SRC_ATOP
                            )
                    } else {
                        holder.routeNum.background
                            .setColorFilter(
                                Color.parseColor(routeColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                    }

                    // A null route type, 3 or any value not listed gives the bus icon, 50 the
                    // trolley icon, and the listed others the tram icon.
                    when (routeType) {

                        null -> holder.linkIcon.setImageResource(R.drawable.ic_bus_inactive)
                        3 -> holder.linkIcon.setImageResource(R.drawable.ic_bus_inactive)
                        50 -> holder.linkIcon.setImageResource(R.drawable.ic_trolley)
                        0 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        1 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        2 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        4 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        5 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        6 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        7 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        51 -> holder.linkIcon.setImageResource(R.drawable.ic_tram)
                        else -> holder.linkIcon.setImageResource(R.drawable.ic_bus_inactive)
                    }

                    // Departure of this part, zero-padded: 8:05 shows "08:05".
                    val hrs = getDatePart(linkTime, "hrs")
                    val mins = getDatePart(linkTime, "mins")

                    holder.linkTimeTv.text = "${timeToDoubleDigit(hrs)}:${timeToDoubleDigit(mins)}"
                }

                else -> IllegalStateException("unsupported item type")
            }
        }

        /**
         * Walking parts use the walk layout, all others the route layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                jparts[position].isWalking() -> typeWalking
                else -> typeLink
            }
        }

        /**
         * Replaces the list reference and redraws every item, with no diffing.
         */
        fun updateAdapter(data: List<Journey.Part>) {
            jparts = data
            notifyDataSetChanged()
        }

        /**
         * Icon and route number are found inside the route type layout, not the whole root.
         */
        inner class LinkViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val linkTimeTv = root.findText(R.id.bus_time)
            val linkTypeLayout = root.findViewById<LinearLayout>(R.id.busline_num_type_layout)
            val linkIcon = linkTypeLayout.findViewById<ImageView>(R.id.route_icon)
            val routeNum = linkTypeLayout.findViewById<TextView>(R.id.route_number)
        }

        inner class WalkingViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val walkerDistance = root.findText(R.id.walker_distance)
        }
    }
}
