package com.fennevel.ssgen.commonobjc.domain;

/**
 * Key statistics of a stock quote, kept as text.
 */
public class StockQuote {
/**
 * Every field holds the provider's text as received, and none is parsed into a number here. A
 * field stays null until its setter runs, and parseQuote leaves all of them null except name when
 * a row has fewer than 28 columns.
 */
private String openPrice;
private String epsEstNextQuarter;
/**
 * Some fields, previousClose among them, have a setter but no getter, so code outside this class
 * can set them but never read them back.
 */
private String previousClose;
private String daysRange;
private String change52WeekLow;
private String changePercent52WeekLow;
private String priceToEarnings;
private String exDividendDate;
private String low52Week;
private String high52Week;
private String priceToSales;
private String sharesOutstanding;
private String pegRatio;
private String epsEstNextYear;
private String changePercent52WeekHigh;
private String shortRatio;
private String epsEstCurrentYear;
private String marketCap;
private String ebitda;
private String name;
private String dividendPerShare;
private String eps;
private String dividendPayDate;
/**
 * Unlike the other fields, this one is filled with a trailing percent sign, which parseQuote
 * appends before calling the setter.
 */
private String dividendYield;
private String change52WeekHigh;
/**
 * Text as delivered in the CSV column, with no conversion to a date type.
 */
private String tradeDate;
private String exchange;
private String bookValue;

/**
 * @param previousClose the previousClose to set
 */
public void setPreviousClose(String previousClose) {
    this.previousClose = previousClose;
}

/**
 * @param daysRange the daysRange to set
 */
public void setDaysRange(String daysRange) {
    this.daysRange = daysRange;
}


/**
 * @return the change52WeekLow
 */
public String getChange52WeekLow() {
    return this.change52WeekLow;
}


/**
 * @param change52WeekLow the change52WeekLow to set
 */
public void setChange52WeekLow(String change52WeekLow) {
    this.change52WeekLow = change52WeekLow;
}


/**
 * @return the changePercent52WeekLow
 */
public String getChangePercent52WeekLow() {
    return this.changePercent52WeekLow;
}


/**
 * @param changePercent52WeekLow the changePercent52WeekLow to set
 */
public void setChangePercent52WeekLow(String changePercent52WeekLow) {
    this.changePercent52WeekLow = changePercent52WeekLow;
}


/**
 * @return the priceToEarnings
 */
public String getPriceToEarnings() {
    return this.priceToEarnings;
}


/**
 * @param priceToEarnings the priceToEarnings to set
 */
public void setPriceToEarnings(String priceToEarnings) {
    this.priceToEarnings = priceToEarnings;
}


/**
 * @return the exDividendDate
 */
public String getExDividendDate() {
    return this.exDividendDate;
}


/**
 * @param exDividendDate the exDividendDate to set
 */
public void setExDividendDate(String exDividendDate) {
    this.exDividendDate = exDividendDate;
}


/**
 * @return the low52Week
 */
public String getLow52Week() {
    return this.low52Week;
}


/**
 * @param low52Week the low52Week to set
 */
public void setLow52Week(String low52Week) {
    this.low52Week = low52Week;
}


/**
 * @return the high52Week
 */
public String getHigh52Week() {
    return this.high52Week;
}


/**
 * @param high52Week the high52Week to set
 */
public void setHigh52Week(String high52Week) {
    this.high52Week = high52Week;
}


/**
 * @return the priceToSales
 */
public String getPriceToSales() {
    return this.priceToSales;
}


/**
 * @param priceToSales the priceToSales to set
 */
public void setPriceToSales(String priceToSales) {
    this.priceToSales = priceToSales;
}


/**
 * @param sharesOutstanding the sharesOutstanding to set
 */
public void setSharesOutstanding(String sharesOutstanding) {
    this.sharesOutstanding = sharesOutstanding;
}

/**
 * @return the changePercent52WeekHigh
 */
public String getChangePercent52WeekHigh() {
    return this.changePercent52WeekHigh;
}


/**
 * @param changePercent52WeekHigh the changePercent52WeekHigh to set
 */
public void setChangePercent52WeekHigh(String changePercent52WeekHigh) {
    this.changePercent52WeekHigh = changePercent52WeekHigh;
}


/**
 * @return the pegRatio
 */
public String getPegRatio() {
    return this.pegRatio;
}


/**
 * @param pegRatio the pegRatio to set
 */
public void setPegRatio(String pegRatio) {
    this.pegRatio = pegRatio;
}


/**
 * @return the epsEstNextYear
 */
public String getEpsEstNextYear() {
    return this.epsEstNextYear;
}


/**
 * @param epsEstNextYear the epsEstNextYear to set
 */
public void setEpsEstNextYear(String epsEstNextYear) {
    this.epsEstNextYear = epsEstNextYear;
}


/**
 * @return the shortRatio
 */
public String getShortRatio() {
    return this.shortRatio;
}


/**
 * @param shortRatio the shortRatio to set
 */
public void setShortRatio(String shortRatio) {
    this.shortRatio = shortRatio;
}


/**
 * @return the epsEstCurrentYear
 */
public String getEpsEstCurrentYear() {
    return this.epsEstCurrentYear;
}


/**
 * @param epsEstCurrentYear the epsEstCurrentYear to set
 */
public void setEpsEstCurrentYear(String epsEstCurrentYear) {
    this.epsEstCurrentYear = epsEstCurrentYear;
}


/**
 * @return the marketCap
 */
public String getMarketCap() {
    return this.marketCap;
}


/**
 * @param marketCap the marketCap to set
 */
public void setMarketCap(String marketCap) {
    this.marketCap = marketCap;
}


/**
 * @return the ebitda
 */
public String getEbitda() {
    return this.ebitda;
}


/**
 * @param ebitda the ebitda to set
 */
public void setEbitda(String ebitda) {
    this.ebitda = ebitda;
}


/**
 * @return the name
 */
public String getName() {
    return this.name;
}


/**
 * @param name the name to set
 */
public void setName(String name) {
    this.name = name;
}


/**
 * @return the dividendPerShare
 */
public String getDividendPerShare() {
    return this.dividendPerShare;
}


/**
 * @param dividendPerShare the dividendPerShare to set
 */
public void setDividendPerShare(String dividendPerShare) {
    this.dividendPerShare = dividendPerShare;
}


/**
 * @return the eps
 */
public String getEps() {
    return this.eps;
}


/**
 * @param eps the eps to set
 */
public void setEps(String eps) {
    this.eps = eps;
}


/**
 * @return the dividendPayDate
 */
public String getDividendPayDate() {
    return this.dividendPayDate;
}


/**
 * @param dividendPayDate the dividendPayDate to set
 */
public void setDividendPayDate(String dividendPayDate) {
    this.dividendPayDate = dividendPayDate;
}


/**
 * @return the dividendYield
 */
public String getDividendYield() {
    return this.dividendYield;
}


/**
 * @param dividendYield the dividendYield to set
 */
public void setDividendYield(String dividendYield) {
    this.dividendYield = dividendYield;
}


/**
 * @return the change52WeekHigh
 */
public String getChange52WeekHigh() {
    return this.change52WeekHigh;
}


/**
 * @param change52WeekHigh the change52WeekHigh to set
 */
public void setChange52WeekHigh(String change52WeekHigh) {
    this.change52WeekHigh = change52WeekHigh;
}


/**
 * @param tradeDate the tradeDate to set
 */
public void setTradeDate(String tradeDate) {
    this.tradeDate = tradeDate;
}


/**
 * @return the exchange
 */
public String getExchange() {
    return this.exchange;
}


/**
 * @param exchange the exchange to set
 */
public void setExchange(String exchange) {
    this.exchange = exchange;
}


/**
 * @return the bookValue
 */
public String getBookValue() {
    return this.bookValue;
}


/**
 * @param bookValue the bookValue to set
 */
public void setBookValue(String bookValue) {
    this.bookValue = bookValue;
}

/**
 * @param openPrice the openPrice to set
 */
public void setOpenPrice(String openPrice) {
    this.openPrice = openPrice;
}

/**
 * @return the epsEstNextQuarter
 */
public String getEpsEstNextQuarter() {
    return this.epsEstNextQuarter;
}

/**
 * @param epsEstNextQuarter the epsEstNextQuarter to set
 */
public void setEpsEstNextQuarter(String epsEstNextQuarter) {
    this.epsEstNextQuarter = epsEstNextQuarter;
}


}
