/*
 * Fetches stock data over HTTP from a finance server and pulls values out of the responses by
 * plain string scanning rather than a full parser. Portfolio positions become TickerInfo objects,
 * and current quotes and historical rows become StockItemView.StockPriceData objects; historical
 * rows come either from a CSV download or from an HTML table scraped line by line. Every request
 * builds its own DefaultHttpClient, reads the body through a BufferedReader and closes it before
 * returning. All methods share the static date and price formatters, and financeUrl lets a system
 * property replace the default host.
 */
package com.larvalabs.slidescreen.service;

import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.info.TickerInfo;
import com.larvalabs.slidescreen.item.StockItemView;
import com.larvalabs.slidescreen.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleFinanceUtils {
    /**
     * Each attribute prefix ends with the opening single quote, so a value starts right after the
     * prefix and runs to the next single quote.
     */
    private static final String TAG_SYMBOL = "<gf:symbol";
    private static final String ATTR_EXCHANGE = "exchange='";
    private static final String ATTR_SYMBOL = "symbol='";
    private static final String ATTR_TITLE = "fullName='";

    /**
     * Column positions in a CSV row laid out as Date,Open,High,Low,Close,Volume.
     */
    private static final int NUM_ROW_DATE = 0;
    private static final int NUM_ROW_OPEN = 1;
    private static final int NUM_ROW_CLOSE = 4;

    /**
     * The current-quote formats carry no year, so parsed dates land in the formatter's default
     * year until getCurrentPrice overwrites it.
     */
    private static DateFormat histDateFormat = new SimpleDateFormat("dd-MMM-yy", Locale.US);
    private static DateFormat histDateFormatScrape = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    private static DateFormat currDateFormat = new SimpleDateFormat("MMM dd, h:mma z", Locale.US);
    private static DateFormat currDateFormatNoTimezone = new SimpleDateFormat("MMM dd, h:mma", Locale.US);
    private static DecimalFormat priceFormat =
            new DecimalFormat("#,##0.00",
                    new DecimalFormatSymbols(new Locale("en-US")));

    /** Java system property naming the finance server's address. */
    public static final String SETTING_FINANCE_URL = "slidescreen.finance.url";

    private static String financeUrl(String address) {
        return System.getProperty(SETTING_FINANCE_URL, address);
    }

    /**
     * Request portfolio with default name, "Portfolio 1".
     */
    public static TickerInfo[] getPortfolioTickers(String authToken) throws Exception {
        // The token itself is masked; the log only shows whether one was supplied.
        Util.debug(Constants.TAG_SERVICE, "FINANCE: token=" + (authToken != null ? "***" : null));

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(financeUrl("https://finance.google.com") + "/finance/feeds/default/portfolios/1/positions");
        request.setHeader("Authorization", "GoogleLogin auth=" + authToken);
        HttpResponse response = httpClient.execute(request);
        Util.debug(Constants.TAG_SERVICE, "Response status: " + response.getStatusLine());

        for (Header h : response.getAllHeaders()) {
            Util.debug(Constants.TAG_SERVICE, "FINANCE: header - " + h.getName() + "=" + h.getValue());
        }
        // Each line may hold several symbol tags, so the inner loop walks all of them before
        // reading the next line.
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = in.readLine();
        ArrayList<TickerInfo> symbols = new ArrayList<TickerInfo>();
        while (line != null) {
            int index = line.indexOf(TAG_SYMBOL);
            while (index != -1) {
                // Exchange and full name are both optional: exchange stays "" and title falls back
                // to the ticker when their attribute or closing quote is missing. For
                // exchange='NASDAQ' symbol='GOOG' fullName='Google Inc.' this yields ticker GOOG,
                // exchange "NASDAQ:" and title "Google Inc.".
                int exIndex = line.indexOf(ATTR_EXCHANGE, index);
                String exchange = "";
                if (exIndex != -1) {
                    int exEnd = line.indexOf("'", exIndex + ATTR_EXCHANGE.length());
                    if (exEnd != -1) {
                        exchange = new String(line.substring(exIndex + ATTR_EXCHANGE.length(), exEnd)) + ":";
                    }
                }
                int start = line.indexOf(ATTR_SYMBOL, index);
                // A tag without a complete symbol attribute ends the scan of the rest of this
                // line.
                if (start == -1) {
                    break;
                }
                int symEnd = line.indexOf("'", start + ATTR_SYMBOL.length());
                if (symEnd == -1) {
                    break;
                }
                String ticker = new String(line.substring(start + ATTR_SYMBOL.length(), symEnd));
                String title = ticker;
                int tiIndex = line.indexOf(ATTR_TITLE, index);
                if (tiIndex != -1) {
                    int tiEnd = line.indexOf("'", tiIndex + ATTR_TITLE.length());
                    if (tiEnd != -1) {
                        title = new String(line.substring(tiIndex + ATTR_TITLE.length(), tiEnd));
                    }
                }
                symbols.add(new TickerInfo(ticker, exchange, title));
                // Searching from the symbol attribute's position, not from index, keeps the same
                // tag from being matched again.
                index = line.indexOf(TAG_SYMBOL, start);
            }
            line = in.readLine();
        }
        in.close();
        // An empty or unparseable feed still yields three index and stock tickers, so the caller
        // never gets an empty array.
        if (symbols.isEmpty()) {
            // hard-code a few symbols
            symbols.add(new TickerInfo(".DJI", "INDEXDJX:", "Dow Jones"));
            symbols.add(new TickerInfo(".IXIC", "INDEXNASDAQ:", "Nasdaq"));
            symbols.add(new TickerInfo("GOOG", "NASDAQ:", "Google"));
        }
        return symbols.toArray(new TickerInfo[symbols.size()]);
    }

    /**
     * Parse a string in the format 9,836.27 or 79.34 (ie, comma separated groups of thousands,
     * a decimal, and exactly two places for pennies) into a float.
     *
     * @param priceStr the string to parse
     * @return the parsed price, 0.0 if there was some problem.
     */
    public static float parsePrice(String priceStr) {
        float price = 0f;
        try {
            // DecimalFormat.parse reads the leading number and ignores trailing text: "9,836.27"
            // gives 9836.27 and "79.34x" gives 79.34, while "abc" throws and the result stays 0.
            Number number = priceFormat.parse(priceStr);
            price = number.floatValue();
        } catch (ParseException e) {
            Util.debug(Constants.TAG_SERVICE, "Couldn't parse: " + priceStr);
        }
        return price;
    }

    public static StockItemView.StockPriceData getCurrentPrice(String symbol) throws Exception {
        Util.debug(Constants.TAG_SERVICE, "Request for current price of " + symbol);
        HttpGet request = new HttpGet(financeUrl("http://finance.google.com") + "/finance/info?q=" + symbol);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

        String line = in.readLine();
        StockItemView.StockPriceData pdata = new StockItemView.StockPriceData();
        
        // Expects one JSON field per line, such as ,"l" : "79.34"; the value is taken from after
        // the colon, space and opening quote up to the last character, which drops the closing
        // quote.
        while (line != null) {
            try {
                // The quoted key "l" does not match the "lt" line, because there the l is followed
                // by t rather than a quote.
                if (line.contains("\"l\"")) {
                    String priceStr = line.substring(line.indexOf(": \"") + 3, line.length() - 1);
                    pdata.setClose(parsePrice(priceStr));
                } else if (line.contains("\"lt\"")) {
                    String dateStr = line.substring(line.indexOf(": \"") + 3, line.length() - 1);
                    Date date = parseCurrentDate(dateStr);
                    // The date returned by google can't be used without some help.
                    date.setYear(new Date().getYear()); // Set to current year so that data will expire.
                    pdata.setDate(date);
                } else if (line.contains("\"c\"")) {
                    String changeStr = line.substring(line.indexOf(": \"") + 3, line.length() - 1);
                    // The "c" field is the change, so open is derived as close minus change; this
                    // depends on the "l" line coming earlier in the response, for example close
                    // 79.34 and change 1.20 give open 78.14.
                    pdata.setOpen(pdata.getClose() - Float.parseFloat(changeStr));
                }
            } catch (NumberFormatException nfe) {
                Log.e(Constants.TAG_SERVICE, nfe.getMessage(), nfe);
            } catch (ParseException pe) {
                Log.e(Constants.TAG_SERVICE, pe.getMessage(), pe);
            }
            line = in.readLine();
        }
        in.close();
        return pdata;
    }

    /**
     * If both formats fail, the ParseException from the second attempt reaches the caller.
     */
    private static Date parseCurrentDate(String dateStr) throws ParseException {
        Date date;
        try {
            date = currDateFormat.parse(dateStr);
        } catch (ParseException e) {
            // Fall back to the format without a timezone.
            date = currDateFormatNoTimezone.parse(dateStr);
        }
        return date;
    }

    public static ArrayList<StockItemView.StockPriceData> getHistoricalPrices(String symbol, int maxDays) throws Exception {
        HttpGet request = new HttpGet("http://finance.google.com/finance/historical?q=" + symbol + "&output=csv");
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);

        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = in.readLine();

        ArrayList<StockItemView.StockPriceData> histPriceData = new ArrayList<StockItemView.StockPriceData>();
        // The header row and any short or malformed row throw while parsing and are discarded by
        // the catch below.
        while (line != null) {
            // Date,Open,High,Low,Close,Volume
            // 28-Feb-08,22.13,22.83,21.85,22.77,30833900
            String[] histValues = line.split(",");
            try {
                Date date = histDateFormat.parse(histValues[NUM_ROW_DATE]);
                float open = parsePrice(histValues[NUM_ROW_OPEN]);
                // For 28-Feb-08,22.13,22.83,21.85,22.77,30833900 this gives open 22.13 and close
                // 22.77, the value in column 4.
                float close = parsePrice(histValues[NUM_ROW_CLOSE]);
                StockItemView.StockPriceData sdata = new StockItemView.StockPriceData(date, open, close);
                histPriceData.add(sdata);
                // The reader is closed here because the method returns before the close after the
                // loop; with maxDays of zero or less, one row is still returned.
                if (histPriceData.size() >= maxDays) {
                    in.close();
                    return histPriceData;
                }
            } catch (Exception e) {
                // Discard this row.
                Util.debug(Constants.TAG_SERVICE, "Problem reading historical data for " + symbol + ", skipping line.");
            }
            line = in.readLine();
        }
        in.close();

        return histPriceData;
    }

    private static final String TABLE_START = "<table class=\"gf-table historical_price";

    private static final String ROW_START = "<tr>";

    /**
     * Keeps the text after the last '>', so "<td class=rgt>22.13" yields "22.13"; input with no
     * '>' is returned whole.
     */
    private static String getAfterCloseBrace(String input) {
        int sp = input.lastIndexOf('>');
        if (sp == -1) {
            return input;
        }
        return input.substring(sp + 1);
    }

    public static ArrayList<StockItemView.StockPriceData> getHistoricalPricesScraper(String symbol, int maxDays) throws Exception {
        // The row limit is sent to the server as num; the parsing below adds no limit of its own.
        HttpGet request = new HttpGet(financeUrl("http://finance.google.com") + "/finance/historical?q=" + symbol + "&num=" + maxDays);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);

        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = in.readLine();

        ArrayList<StockItemView.StockPriceData> histPriceData = new ArrayList<StockItemView.StockPriceData>();

        // Scan for table start.
        while (line != null && line.indexOf(TABLE_START) == -1) {
            line = in.readLine();
        }

        // scan line by line for row start
        while (line != null) {
            // scan for starting row tag
            while (line != null && !ROW_START.equals(line.trim())) {
                line = in.readLine();
            }
            if (line == null) {
                break;
            }

            String dateRow = null;
            String openRow = null;
            String closeRow = null;
            try {
                // If the stream ends partway through a row, a null cell throws, the row is
                // discarded, and the next readLine returns null, which ends the loop.
                dateRow = in.readLine();
                openRow = in.readLine();
                in.readLine(); // high
                in.readLine(); // low
                closeRow = in.readLine();
                in.readLine(); // volume

                // A row whose date cell doesn't fit the "MMM dd, yyyy" format is discarded by the
                // catch below.
                Date date = histDateFormatScrape.parse(getAfterCloseBrace(dateRow));
                float open = parsePrice(getAfterCloseBrace(openRow));
                float close = parsePrice(getAfterCloseBrace(closeRow));

                StockItemView.StockPriceData sdata = new StockItemView.StockPriceData(date, open, close);
                histPriceData.add(sdata);
            } catch (Exception e) {
                // Discard this row.
                Log.e(Constants.TAG_SERVICE, "Problem reading historical data for " + symbol + ", skipping line.", e);
            }
            line = in.readLine();
        }
        in.close();

        return histPriceData;
    }


    public static final String FEED_URL = "http://finance.google.com/finance/feeds/default/portfolios";
    public static final String AUTH_URL = "http://www.google.com/accounts/AuthSubRequest";

    /**
     * Request portfolio with default name, "Portfolio 1".
     */
    public static String[] testPull(String authToken) throws Exception {
        Util.debug(Constants.TAG_SERVICE, "FINANCE: token=" + (authToken != null ? "***" : null));

        HttpClient httpClient = new DefaultHttpClient();
        // Sends the query options as request headers and only logs the response headers and each
        // body line.
        HttpGet request = new HttpGet("https://www.google.com/finance/portfolio");
        request.setHeader("pid", "1");
        request.setHeader("output", "csv");
        request.setHeader("action", "view");
        request.setHeader("pview", "pview");
        request.setHeader("Authorization", "GoogleLogin auth=" + authToken);
        HttpResponse response = httpClient.execute(request);

        for (Header h : response.getAllHeaders()) {
            Util.debug(Constants.TAG_SERVICE, "FINANCE: header - " + h.getName() + "=" + h.getValue());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String line = in.readLine();
        ArrayList<String> symbols = new ArrayList<String>();
        while (line != null) {
            Util.debug(Constants.TAG_SERVICE, "FINANCE: T: " + line);
            line = in.readLine();
        }
        in.close();

        return symbols.toArray(new String[symbols.size()]);
    }
}
