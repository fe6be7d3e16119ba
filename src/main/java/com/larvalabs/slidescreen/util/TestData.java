/*
 * Creates sample InfoData items for display tests: makeTestItem compares a fully qualified class
 * name with each supported info class and builds one instance filled with fixed sample text. Every
 * item's id is the class name plus the current time in milliseconds, and the current time also
 * serves as its priority and date, so items made in different milliseconds get distinct ids. The
 * stock case also gets a random two-letter ticker and a randomly generated price history.
 */
package com.larvalabs.slidescreen.util;

import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.StockItemView;
import com.larvalabs.slidescreen.service.StockService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TestData {

    /**
     * Returns null for a name that matches no branch; names are compared with Class.getName(), so
     * a simple name without its package never matches.
     */
    public static InfoData makeTestItem(String typeClassName) {
        Util.debug("Trying to make test item for " + typeClassName);
        InfoData item = null;
        if (typeClassName.equals(GmailInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            Util.debug("Creating test Gmail item.");
            item = new GmailInfo(typeClassName + cal.getTimeInMillis(), cal.getTimeInMillis(), "", "Fred Smith", cal.getTime(), "Here's the latest on those numbers.", "Update", 1, "default@mail.example", true, 0);
        } else if (typeClassName.equals(CalendarInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            // The same generated string is passed as both of the first two arguments, and the
            // start and end times are both the current time.
            CalendarInfo calendarInfo = new CalendarInfo(
                    typeClassName + cal.getTimeInMillis(),
                    typeClassName + cal.getTimeInMillis(),
                    cal.getTimeInMillis(), "", "Test Calendar Event",
                    cal.getTime(), cal.getTime(), false, "Test Calendar");
            item = calendarInfo;
        } else if (typeClassName.equals(CallInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            // CallInfo gets its fields assigned directly rather than through a constructor; the
            // number and the title share one sample value.
            CallInfo callInfo = new CallInfo();
            callInfo.id = typeClassName + cal.getTimeInMillis();
            callInfo.priority = cal.getTimeInMillis();
            callInfo.number = "800-COMCAST";
            callInfo.title = "800-COMCAST";
            callInfo.date = cal.getTime();
            item = callInfo;
        } else if (typeClassName.equals(SenderTimeandTextInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            SenderTimeandTextInfo senderTimeandTextInfo = new SenderTimeandTextInfo(
                    typeClassName + cal.getTimeInMillis(), cal.getTimeInMillis(), null,
                    "Sam Example", cal.getTime(), "Just checking.");
            item = senderTimeandTextInfo;
        } else if (typeClassName.equals(GoogleReaderInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            GoogleReaderInfo googleReaderInfo = new GoogleReaderInfo(
                    typeClassName + cal.getTimeInMillis(), cal.getTimeInMillis(), null,
                    "", "Breaking", cal.getTime(), "Sample Blog", "Rumor smashed.");
            item = googleReaderInfo;
        } else if (typeClassName.equals(TwitterInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            TwitterInfo twitterInfo = new TwitterInfo(
                    typeClassName + cal.getTimeInMillis(), cal.getTimeInMillis(), null,
                    "testuser", cal.getTime(), "Furlough Friday.", "http://images.example/profile_images/sample_bigger.png");
            item = twitterInfo;
        } else if (typeClassName.equals(StockInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            Random random = new Random();
            // nextInt(26) gives a value from 0 to 25, and adding it to 'A' yields a capital
            // letter; for example, 2 gives C.
            char t1 = (char)(random.nextInt(26) + 'A');
            char t2 = (char)(random.nextInt(26) + 'A');
            String ticker = t1 + "" + t2;
            ArrayList<StockItemView.StockPriceData> priceData = new ArrayList<StockItemView.StockPriceData>();
            float open = 0;
            // Builds NUM_DAYS_TO_LOAD days of prices going back from today, each between 5 and 6.
            for (int i = 0; i < StockService.NUM_DAYS_TO_LOAD; i++) {
                // The day is moved back before each entry is added, so the first entry is
                // yesterday and each later entry is one day further back.
                day.add(Calendar.DAY_OF_YEAR, -1);
                open = 5 + random.nextFloat();
                priceData.add(new StockItemView.StockPriceData(day.getTime(), 5 + random.nextFloat(), open));
            }
            // open and price each lie in [5, 6) because nextFloat returns values in [0, 1). The
            // open passed below is the value from the last loop pass, which is the oldest day, or
            // 0 if NUM_DAYS_TO_LOAD is 0.
            float price = 5 + random.nextFloat();
            StockInfo stockInfo = new StockInfo(
                    typeClassName + cal.getTimeInMillis(), cal.getTimeInMillis(), null,
                    cal.getTime(), ticker, priceData, open, price);
            item = stockInfo;
        }
        return item;
    }

}
