/*
 * Chooses the symbols a price stream carries and decides whether the current stream can stay.
 * selectStreamSymbols passes visible and recent symbols through isStreamable, counts those missing
 * from the current stream, and returns either the new selection or the unchanged current set.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.util.Log;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SymbolBatcher {
    /**
     * Visible symbols are taken first, up to max. A null currentStream counts as empty, so any
     * streamable symbol then forces a new stream.
     */
    public static List<Symbol> selectStreamSymbols(List<Symbol> symbols, List<Symbol> recent, Set<Symbol> currentStream, Set<String> enabledExchanges, Set<String> exclude, int max) {
        int different = 0;
        Set<Symbol> result = new HashSet<Symbol>();
        boolean needsNewStream = false;
        if (currentStream == null) {
            currentStream = new HashSet<Symbol>();
            Logger.info("needsNewStream");
        }
        for (Symbol s : symbols) {
            if (result.size() >= max) {
                break;
            }
            if (isStreamable(s, enabledExchanges, exclude)) {
                if (!needsNewStream && !currentStream.contains(s)) {
                    Logger.info("VISIBLE SYMBOLS CHANGED");
                    needsNewStream = true;
                }
                result.add(s);
            }
        }

        // Recent symbols count only when they outnumber the visible ones and exceed 10. With max
        // 50 and 20 visible taken, remaining is 30 and the default ratio 0.3 allows 9. The 9th
        // recent symbol missing from the current stream forces a new one.
        if (recent.size() > symbols.size() && recent.size() > 10) {
            int remaining = max - result.size();
            int maxDifferent = ((int)(NumberUtils.toDouble(AppProperties.getString("SymbolSetFilter.needsNew.remainingDifferentRatio", "0.3")) * remaining));

            List<Symbol> rs = filterYSymbols(recent, enabledExchanges, exclude, remaining);
            result.addAll(rs);
            if (AppProperties.getBoolean("SymbolSetFilter.checkRemainingDifferentCount", true)) {
                if (rs.size() > maxDifferent) {
                    for (Symbol s : rs) {
                        if (!currentStream.contains(s)) {
                            different++;
                            if (different >= maxDifferent) {
                                needsNewStream = true;
                                Logger.info("TOO MANY REMAINING DIFFERENT SYMBOLS");
                                break;
                            }
                        }
                    }
                }
            }
            Logger.info("changed symbols" + different);
        }
        List<Symbol> newStream = new ArrayList<Symbol>();
        if (needsNewStream) {
            Logger.info("needsNewStream");
            newStream.addAll(result);
        } else {

            newStream.addAll(currentStream);
        }

        return newStream;
    }

    public static List<Symbol> filterYSymbols(Collection<Symbol> symbolList, Set<String> enabledExchanges, Set<String> exclude, int max) {
        List<Symbol> result = new ArrayList<Symbol>();
        Log.v("STD", "yStreamer filtering symbols");
        for (Symbol s : symbolList) {
            if (isStreamable(s, enabledExchanges, exclude)) {
                result.add(s);
            }
            if (result.size() >= max) {
                break;
            }
        }
        Logger.verbose("Streamer Accepting: " + result);
        return result;
    }

    /**
     * Indexes are checked under INDEX, US stocks under US, and others under their exchange code. A
     * symbol passes when its code is not excluded, when the code or ALL is enabled, and when
     * isDelayedQuote is true while stream.onlyDuringTrading is on.
     */
    public static boolean isStreamable(Symbol s, Set<String> enabledExchanges, Set<String> exclude) {
        String exchCode;
        if (s.isIndex()) {
            exchCode = "INDEX";
        } else if (s.isUsStock()) {
            exchCode = "US";
        } else {
            exchCode = s.getExchangeCode();
        }
        return
                !exclude.contains(exchCode)
                        && (enabledExchanges.contains("ALL") || enabledExchanges.contains(exchCode))
                        && (!AppProperties.getBoolean("stream.onlyDuringTrading", true) || s.isDelayedQuote());
    }

}
