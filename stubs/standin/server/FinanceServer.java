/*
 * Stand-in for the Google Finance server the app reads: the positions feed of "Portfolio 1" for
 * the account whose token comes in "Authorization: GoogleLogin auth=<token>", the current quote
 * of a symbol (/finance/info) and its daily history as the HTML table of /finance/historical,
 * from the portfolios and prices it holds.
 */
package standin.server;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FinanceServer extends StandInServer {

    private static class Stock {
        String exchange;
        String name;
        float price;
        Date quoteTime;
        List<Float> closes = new ArrayList<Float>();
    }

    private final Map<String, List<String>> portfolios = new HashMap<String, List<String>>();
    private final Map<String, Stock> stocks = new HashMap<String, Stock>();
    private final DecimalFormat money = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));

    /** Sets a stock's current price and its daily closes, newest first, from the day before the quote. */
    public synchronized FinanceServer setStock(String symbol, String exchange, String name, float price, Date quoteTime, float... closes) {
        Stock stock = new Stock();
        stock.exchange = exchange;
        stock.name = name;
        stock.price = price;
        stock.quoteTime = quoteTime;
        for (float close : closes) {
            stock.closes.add(close);
        }
        stocks.put(symbol, stock);
        return this;
    }

    /** Sets the symbols of the portfolio that the token's account holds. */
    public synchronized FinanceServer setPortfolio(String token, String... symbols) {
        List<String> list = new ArrayList<String>();
        for (String symbol : symbols) {
            list.add(symbol);
        }
        portfolios.put(token, list);
        return this;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> params, Map<String, String> headers, Response response) throws IOException {
        if (path.equals("/finance/feeds/default/portfolios/1/positions")) {
            String auth = headers.get("authorization");
            List<String> portfolio = auth == null ? null : portfolios.get(auth.replace("GoogleLogin auth=", "").trim());
            if (portfolio == null) {
                response.status = 401;
                return "<HTML><BODY>Token invalid</BODY></HTML>";
            }
            response.contentType = "application/atom+xml; charset=UTF-8";
            StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gf='http://schemas.google.com/finance/2007'>\n");
            for (String symbol : portfolio) {
                Stock stock = stocks.get(symbol);
                feed.append("<entry><title>").append(xml(stock.name)).append("</title><gf:symbol exchange='").append(stock.exchange)
                        .append("' fullName='").append(xml(stock.name)).append("' symbol='").append(symbol).append("'/></entry>\n");
            }
            return feed.append("</feed>\n").toString();
        }
        String symbol = params.get("q") == null ? "" : params.get("q").substring(params.get("q").indexOf(':') + 1);
        Stock stock = stocks.get(symbol);
        if (stock == null) {
            response.status = 400;
            return "Unknown symbol";
        }
        if (path.equals("/finance/info")) {
            float change = stock.price - stock.closes.get(0);
            String quoteTime = new SimpleDateFormat("MMM dd, h:mma z", Locale.US).format(stock.quoteTime);
            return "// [\n{\n\"id\": \"1\"\n,\"t\" : \"" + symbol + "\"\n,\"e\" : \"" + stock.exchange
                    + "\"\n,\"l\" : \"" + money.format(stock.price) + "\"\n,\"lt\" : \"" + quoteTime
                    + "\"\n,\"c\" : \"" + (change >= 0 ? "+" : "") + money.format(change) + "\"\n}\n]\n";
        }
        if (path.equals("/finance/historical")) {
            int days = params.containsKey("num") ? Integer.parseInt(params.get("num")) : 30;
            SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            Calendar day = Calendar.getInstance();
            day.setTime(stock.quoteTime);
            StringBuilder html = new StringBuilder("<html><body>\n<table class=\"gf-table historical_price\">\n<tr class=bb>\n<th>Date\n<th>Open\n<th>High\n<th>Low\n<th>Close\n<th>Volume\n");
            // Each close is placed one calendar day further back from the quote's day, weekends
            // included, whereas the real historical table lists trading days only.
            for (int i = 0; i < stock.closes.size() && i < days; i++) {
                day.add(Calendar.DAY_OF_YEAR, -1);
                String close = money.format(stock.closes.get(i));
                // Open, high and low all repeat the close, and the volume is always 1,000 here,
                // whereas the real table gave each day's own open, high, low and traded volume.
                html.append("<tr>\n<td class=\"lm\">").append(dayFormat.format(day.getTime())).append("\n<td class=\"rgt\">").append(close)
                        .append("\n<td class=\"rgt\">").append(close).append("\n<td class=\"rgt\">").append(close)
                        .append("\n<td class=\"rgt\">").append(close).append("\n<td class=\"rgt rm\">1,000\n");
            }
            return html.append("</table>\n</body></html>\n").toString();
        }
        response.status = 404;
        return "Not found";
    }
}
