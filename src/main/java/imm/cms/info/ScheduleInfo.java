/*
 * Holds a play schedule as four separate lists of program items (daily, weekly, dated schedule and
 * default) and answers lookups by program ID. Items are built through Item.Builder, which turns
 * loose date and time text into fixed "yyyy-MM-dd" and "HH:mm:ss" strings and fills gaps with
 * defaults. The items are then gathered in ScheduleInfo.Builder, either added one by one or
 * converted from a JsonDispatch schedule. create() copies the builder's lists, and the list
 * getters hand out new lists, so later builder calls or edits to returned lists leave a built
 * ScheduleInfo unchanged. An Item keeps its times as text, and getStartDate and getEndDate parse
 * them back into Date values on demand.
 */
package imm.cms.info;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imm.cms.info.interaction.JsonDispatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Class that hold CMS schedule information.
 */
public class ScheduleInfo {
    private static final String TAG = "ScheduleInfo";
    /**
     * Full pattern that translateDate parses; an Item's date string and time string joined by a
     * space must match it.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm:ss";

    /**
     * These lists are filled once from the builder in the constructor and not modified afterwards;
     * the accessors copy them.
     */
    private final ArrayList<Item> dailyItems;
    private final ArrayList<Item> weeklyItems;
    private final ArrayList<Item> scheduleItems;
    private final ArrayList<Item> defaultItems;

    /**
     * Linear search that returns the first item whose programID equals the given ID, so with
     * duplicates the earliest added wins; a null list, null ID or empty ID returns null without
     * searching.
     */
    private Item findItem(@Nullable List<Item> items, @Nullable String programID) {
        if (items != null && programID != null && !programID.isEmpty()) {
            for (Item item : items) {
                if (programID.equals(item.programID)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static String normalizeDate(String dateText) {
        String normalizedDate;

        if (dateText == null) {
            return "";
        }

        // Separators are removed so that "2021-03-05" and "2021/03/05" both become "20210305"
        // before parsing with the fixed eight-digit pattern.
        normalizedDate = dateText.replace("-", "");
        normalizedDate = normalizedDate.replace("/", "");

        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing the parse.
            SimpleDateFormat dateInputFormat = new SimpleDateFormat ("yyyyMMdd");
            SimpleDateFormat dateOutputFormat = new SimpleDateFormat (DATE_PATTERN);
            Date date = dateInputFormat.parse(normalizedDate);
            normalizedDate = dateOutputFormat.format(date);
        } catch (ParseException e) {
            Log.w(TAG, "normalizeDate(): Invalid date! " + normalizedDate + " " + e);
            e.printStackTrace();
            // An empty result tells the builder setters to fall back to their default date.
            normalizedDate = "";
        }

        return normalizedDate;
    }

    private static String normalizeTime(String timeText) {
        String normalizedTime;

        if (timeText == null) {
            return "";
        }

        try {
            // Only hours and minutes are read, and parse stops after the minutes, so "9:05" and
            // "09:05:30" both come out as "09:05:00".
            SimpleDateFormat timeInputFormat = new SimpleDateFormat ("HH:mm");
            SimpleDateFormat timeOutputFormat = new SimpleDateFormat (TIME_PATTERN);
            Date time = timeInputFormat.parse(timeText);
            normalizedTime = timeOutputFormat.format(time);
        } catch (ParseException e) {
            Log.w(TAG, "normalizeTime(): Invalid time! " + timeText + " " + e);
            e.printStackTrace();
            normalizedTime = "";
        }

        return normalizedTime;
    }

    /**
     * Parses text in the default time zone; unparsable text yields the current time instead of
     * null, which lets Item's getters return a non-null Date.
     */
    private static Date translateDate(String dateText) {
        Date date;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
            date = dateFormat.parse(dateText);
        } catch (ParseException e) {
            date = new Date();
        }

        return date;
    }

    /**
     * Copies each builder list, so adding items to the same builder after create() leaves this
     * instance unchanged.
     */
    private ScheduleInfo(@NonNull Builder builder) {
        dailyItems = new ArrayList<>(builder.dailyItems);
        weeklyItems = new ArrayList<>(builder.weeklyItems);
        scheduleItems = new ArrayList<>(builder.scheduleItems);
        defaultItems = new ArrayList<>(builder.defaultItems);
    }

    @Override
    public String toString() {
        return TAG + " {daily=" + getDailyItemCount()
                + ", weekly=" + getWeeklyItemCount()
                + ", schedule=" + getScheduleItemCount()
                + ", default=" + getDefaultItemCount() + "}";
    }

    /**
     * Looks in the daily list, then the schedule list, then the default list, and returns the
     * first match, so an item in an earlier list hides one with the same ID in a later list.
     */
    @Nullable
    public Item findItem(@Nullable String programID) {
        Item item = findDailyItem(programID);
        if (item == null) {
            item = findScheduleItem(programID);
        }
        if (item == null) {
            item = findDefaultItem(programID);
        }
        return item;
    }

    @Nullable
    public Item findDailyItem(@Nullable String programID) {
        return findItem(dailyItems, programID);
    }

    @Nullable
    public Item findWeeklyItem(@Nullable String programID) {
        return findItem(weeklyItems, programID);
    }

    @Nullable
    public Item findScheduleItem(@Nullable String programID) {
        return findItem(scheduleItems, programID);
    }

    @Nullable
    public Item findDefaultItem(@Nullable String programID) {
        return findItem(defaultItems, programID);
    }

    /**
     * True only when each of the four lists is empty.
     */
    public boolean isEmpty() {
        return isEmptyDailyItem()
                && isEmptyWeeklyItem()
                && isEmptyScheduleItem()
                && isEmptyDefaultItem();
    }

    public boolean isEmptyDailyItem() {
        return getDailyItemCount() <= 0;
    }

    public boolean isEmptyWeeklyItem() {
        return getWeeklyItemCount() <= 0;
    }

    public boolean isEmptyDefaultItem() {
        return getDefaultItemCount() <= 0;
    }

    public boolean isEmptyScheduleItem() {
        return getScheduleItemCount() <= 0;
    }

    public int getDailyItemCount() {
        return dailyItems.size();
    }

    /**
     * Returns a new list on each call, as the weekly, schedule and default getters also do; adding
     * to or removing from it does not affect this schedule.
     */
    @NonNull
    public ArrayList<Item> getDailyItems() {
        return new ArrayList<>(dailyItems);
    }

    public int getWeeklyItemCount() {
        return weeklyItems.size();
    }

    @NonNull
    public ArrayList<Item> getWeeklyItems() {
        return new ArrayList<>(weeklyItems);
    }

    public int getScheduleItemCount() {
        return scheduleItems.size();
    }

    @NonNull
    public ArrayList<Item> getScheduleItems() {
        return new ArrayList<>(scheduleItems);
    }

    public int getDefaultItemCount() {
        return defaultItems.size();
    }

    @NonNull
    public ArrayList<Item> getDefaultItems() {
        return new ArrayList<>(defaultItems);
    }

    /**
     * One program entry. Dates and times are kept as the normalized text the builder produced;
     * dayOfWeek is 0 to 6 for a weekly entry or -1 otherwise, and order is -1 when unset.
     */
    public static class Item {
        private static final String TAG = ScheduleInfo.TAG + "." + Item.class.getSimpleName();
        public final String programID;
        public final String name;
        public final String startDate;
        public final String startTime;
        public final String endDate;
        public final String endTime;
        public final int dayOfWeek;
        public final int order;

        private Item(@NonNull Builder builder) {
            programID = builder.programID;
            name = builder.name;
            startDate = builder.startDate;
            startTime = builder.startTime;
            endDate = builder.endDate;
            endTime = builder.endTime;
            dayOfWeek = builder.dayOfWeek;
            order = builder.order;
        }

        @Override
        public String toString() {
            return TAG + "{programID=" + programID
                    + ", name=" + name
                    + ", start=" + startDate + " " + startTime
                    + ", end=" + endDate + " " + endTime
                    + ", dayOfWeek=" + dayOfWeek
                    + ", order=" + order
                    + "}";
        }

        /**
         * Joins date and time with a space to match DATE_TIME_PATTERN; for example "2021-03-05"
         * and "09:00:00" give 9 AM local time on that day, and unparsable text gives the current
         * time.
         */
        @NonNull
        public Date getStartDate() {
            return translateDate(startDate + " " + startTime);
        }

        @NonNull
        public Date getEndDate() {
            return translateDate(endDate + " " + endTime);
        }

        /**
         * An item counts as weekly exactly when a day index in 0..6 was set, because the builder
         * stores -1 for any other value.
         */
        public boolean isWeekly() {
            return 0 <= dayOfWeek && dayOfWeek <= 6;
        }

        /**
         * Defaults are a start of 2020-01-01 00:00:00, an end of 2020-01-01 23:59:00, no weekday
         * and no order, so an item created without setters spans that single day.
         */
        public static class Builder {
            private final static String TAG = Item.TAG + "." + Builder.class.getSimpleName();
            private String programID = "";
            private String name = "";
            private String startDate = "2020-01-01";
            private String startTime = "00:00:00";
            private String endDate = "2020-01-01";
            private String endTime = "23:59:00";
            private int dayOfWeek = -1;
            private int order = -1;

            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {}

            @NonNull
            public Item create() {
                return new Item(this);
            }

            public Builder setProgramID(@Nullable String id) {
                programID = id == null? "": id;
                return this;
            }

            public Builder setName(@Nullable String name) {
                this.name = name == null? "": name;
                return this;
            }

            /**
             * Splits one Date into the date string and the time string using the default time
             * zone.
             */
            public Builder setStartDate(@NonNull Date date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);

                startDate = dateFormat.format(date);
                startTime = timeFormat.format(date);
                return this;
            }

            /**
             * A missing or unreadable date falls back to today, and a missing or unreadable time
             * falls back to 10:00:00; each unreadable value is logged. For example ("2021/03/05",
             * "8:30") gives 2021-03-05 08:30:00, and (null, "bad") gives today at 10:00:00.
             */
            public Builder setStartDate(String date, String time) {
                String defaultDate, defaultTime;

                defaultDate = new SimpleDateFormat(DATE_PATTERN).format(new Date());

                if (date == null || date.isEmpty()) {
                    startDate = defaultDate;
                } else {
                    String normalizedDate = normalizeDate(date);
                    if (normalizedDate.isEmpty()) {
                        Log.w(TAG, "setStartDate(): Invalid date! " + date);
                        normalizedDate = defaultDate;
                    }
                    startDate = normalizedDate;
                }

                defaultTime = "10:00:00";

                if (time == null || time.isEmpty()) {
                    startTime = defaultTime;
                } else {
                    String normalizedTime = normalizeTime(time);
                    if (normalizedTime.isEmpty()) {
                        Log.w(TAG, "setStartDate(): Invalid time! " + time);
                        normalizedTime = defaultTime;
                    }
                    startTime = normalizedTime;
                }

                return this;
            }

            public Builder setEndDate(@NonNull Date date) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);

                endDate = dateFormat.format(date);
                endTime = timeFormat.format(date);
                return this;
            }

            /**
             * The fallbacks differ from the start setter. With no date and no time the end is
             * open-ended at 100 years from now, 23:59:59. A missing date alone gives today, a
             * missing time gives 23:59:59, and an unreadable time gives 00:00:00.
             */
            public Builder setEndDate(String date, String time) {
                String defaultDate;

                if (TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                    Calendar maxDate = Calendar.getInstance();
                    // The far end is counted from the current moment, so it moves with each call.
                    maxDate.add(Calendar.YEAR, 100);

                    endDate = dateFormat.format(maxDate.getTime());
                    endTime = "23:59:59";
                    return this;
                }

                defaultDate = new SimpleDateFormat(DATE_PATTERN).format(new Date());

                if (date == null || date.isEmpty()) {
                    endDate = defaultDate;
                } else {
                    String normalizedDate = normalizeDate(date);
                    if (normalizedDate.isEmpty()) {
                        Log.w(TAG, "setEndDate(): Invalid date! " + date);
                        normalizedDate = defaultDate;
                    }
                    endDate = normalizedDate;
                }

                if (time == null || time.isEmpty()) {
                    endTime = "23:59:59";
                } else {
                    String normalizedTime = normalizeTime(time);
                    if (normalizedTime.isEmpty()) {
                        Log.w(TAG, "setEndDate(): Invalid time! " + time);
                        normalizedTime = "00:00:00";
                    }

                    // Round-trips the normalized time through a Calendar to detect 23:59 and push
                    // it to 23:59:59, so an end given as "23:59" covers the whole final minute;
                    // other times keep their seconds at 00.
                    try {
                        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);
                        Date timeDate = timeFormat.parse(normalizedTime);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(timeDate);

                        if (calendar.get(Calendar.HOUR_OF_DAY) == 23
                                && calendar.get(Calendar.MINUTE) == 59) {
                            timeDate.setSeconds(59);
                            normalizedTime = timeFormat.format(timeDate);
                        }
                    } catch (ParseException e) {
                        Log.w(TAG, "setEndDate(): Invalid time relocate! " + normalizedTime);
                        e.printStackTrace();
                    }
                    endTime = normalizedTime;
                }

                return this;
            }

            public Builder setDayOfWeek(int dayOfWeek) {
                // Any value outside 0..6 becomes -1, which makes isWeekly false; for example 7 is
                // stored as -1.
                this.dayOfWeek = 0 <= dayOfWeek && dayOfWeek <= 6? dayOfWeek: -1;
                return this;
            }

            public Builder setOrder(int order) {
                // Any negative value collapses to -1.
                this.order = order < 0? -1: order;
                return this;
            }

            /**
             * Null or non-numeric text becomes -1 and logs a warning. Numeric text is stored as
             * parsed, without the negative check of the int overload, so "-5" stays -5.
             */
            public Builder setOrder(String order) {
                int orderInt;
                try {
                    orderInt = order == null? -1: Integer.parseInt(order);
                } catch (NumberFormatException e) {
                    orderInt = -1;
                    Log.w(TAG, "setOrder(): " + e);
                    e.printStackTrace();
                }
                this.order = orderInt;
                return this;
            }
        }
    }

    /**
     * Collects items into four lists before create(). The add methods ignore null items, and the
     * set methods replace a whole list.
     */
    public static class Builder {
        private final ArrayList<Item> dailyItems;
        private final ArrayList<Item> weeklyItems;
        private final ArrayList<Item> scheduleItems;
        private final ArrayList<Item> defaultItems;

        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * Converts each non-null dispatch schedule item into an Item whose name is its program ID
         * and whose order is 1. The item goes into the weekly list when it has a day of week and
         * into the schedule list otherwise. A null dispatch or one without a schedule gives an
         * empty builder, and this path adds no daily or default items.
         */
        public static Builder newInstance(JsonDispatch dispatch) {
            JsonDispatch.Schedule.Item dispatchItem;
            Item scheduleItem;
            Builder builder;

            if (dispatch == null || !dispatch.hasSchedule()) {
                return newInstance();
            }

            builder = Builder.newInstance();

            for(int i = 0; i < dispatch.schedule.getItemCount(); i++) {
                dispatchItem = dispatch.schedule.getItem(i);
                if (dispatchItem == null) {
                    continue;
                }

                Item.Builder itemBuilder = Item.Builder.newInstance()
                        .setProgramID(dispatchItem.programID)
                        .setName(dispatchItem.programID)
                        .setStartDate(dispatchItem.startDate, dispatchItem.startTime)
                        .setEndDate(dispatchItem.endDate, dispatchItem.endTime)
                        .setDayOfWeek(dispatchItem.dayOfWeek)
                        .setOrder(1);

                // When the dispatch has at most one schedule and no end date or time, setEndDate
                // has already pushed the end 100 years ahead. Moving the start back to the epoch
                // instant, formatted in the local zone, then makes the item's range run from the
                // epoch to that far end.
                if (dispatch.getScheduleCount() <= 1
                        && TextUtils.isEmpty(dispatchItem.endDate)
                        && TextUtils.isEmpty(dispatchItem.endTime)) {
                    Date date = Calendar.getInstance().getTime();
                    date.setTime(0);
                    itemBuilder.setStartDate(date);
                }

                scheduleItem = itemBuilder.create();

                // For a weekly item, the end date is reset to the start date text and the end time
                // is kept, so start and end fall on one day and mark a time-of-day window. For
                // example, start 2021-03-05 09:00, end 2021-12-31 17:00 and day 2 become
                // 2021-03-05 09:00:00 to 2021-03-05 17:00:00.
                if (scheduleItem.isWeekly()) {
                    itemBuilder.setEndDate(dispatchItem.startDate, dispatchItem.endTime);
                    scheduleItem = itemBuilder.create();
                    builder.addWeeklyItem(scheduleItem);
                } else {
                    builder.addScheduleItem(scheduleItem);
                }
            }

            return builder;
        }

        /**
         * Starts a builder holding copies of an existing schedule's four lists, so items can be
         * added or replaced before creating a new ScheduleInfo; null gives an empty builder.
         */
        @NonNull
        public static Builder newInstance(ScheduleInfo scheduleInfo) {
            if (scheduleInfo == null) {
                return newInstance();
            }

            return newInstance().setDailyItems(scheduleInfo.dailyItems)
                    .setWeeklyItems(scheduleInfo.weeklyItems)
                    .setScheduleItems(scheduleInfo.scheduleItems)
                    .setDefaultItems(scheduleInfo.defaultItems);
        }

        /**
         * Replaces the whole target list, and null clears it, so setting a list never adds to what
         * was there.
         */
        private static void setItems(List<Item> items, ArrayList<Item> target) {
            if (target == null) return;

            if (items == null) {
                target.clear();
                return;
            }

            target.clear();
            target.addAll(items);
        }

        private Builder() {
            this.dailyItems = new ArrayList<>();
            this.weeklyItems = new ArrayList<>();
            this.scheduleItems = new ArrayList<>();
            this.defaultItems = new ArrayList<>();
        }

        @NonNull
        public ScheduleInfo create() {
            return new ScheduleInfo(this);
        }

        @NonNull
        public Builder addDailyItem(Item item) {
            if (item == null) {
                return this;
            }
            dailyItems.add(item);
            return this;
        }

        @NonNull
        public Builder addWeeklyItem(Item item) {
            if (item == null) {
                return this;
            }
            weeklyItems.add(item);
            return this;
        }

        @NonNull
        public Builder addScheduleItem(Item item) {
            if (item == null) {
                return this;
            }
            scheduleItems.add(item);
            return this;
        }

        @NonNull
        public Builder addDefaultItem(Item item) {
            if (item == null) {
                return this;
            }
            defaultItems.add(item);
            return this;
        }

        @NonNull
        public Builder setDailyItems(List<Item> items) {
            setItems(items, dailyItems);
            return this;
        }

        @NonNull
        public Builder setWeeklyItems(List<Item> items) {
            setItems(items, weeklyItems);
            return this;
        }

        @NonNull
        public Builder setScheduleItems(List<Item> items) {
            setItems(items, scheduleItems);
            return this;
        }

        @NonNull
        public Builder setDefaultItems(List<Item> items) {
            setItems(items, defaultItems);
            return this;
        }
    }
}
