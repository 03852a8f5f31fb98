/*
 * Computes a parabolic SAR series from the series' highs and lows through the TA-Lib Core.sar
 * call, using smoothing as the acceleration and 0.2 as its maximum. The input arrays hold bars in
 * reverse of the series' index order, and the output is read back reversed again. The result has
 * one fewer entry than there are bars; for example, with 3 bars it is [out[1], out[0]].
 */
package com.fennevel.ssgen.commonobjc.domain.indicators;

import com.tictactec.ta.lib.Core;
import com.tictactec.ta.lib.MInteger;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;

import java.util.ArrayList;
import java.util.List;

public class Smoother {

    public List smooth(PriceSeries series, double smoothing){
        int numBars = series.getBarCount();
        double[] highs = new double[numBars];
        double[] lows = new double[numBars];
        double[] out = new double[numBars];

        for (int i = 0; i < numBars; i++) {
            // Index 0 of each array takes the series' last bar, so the arrays run opposite to
            // getBar's order.
            PriceBar bar = series.getBar(numBars - i - 1);
            highs[i] = bar.getHigh();
            lows[i] = bar.getLow();
            out[i] = 0;
        }

        MInteger out_start = new MInteger();
        MInteger out_size = new MInteger();

        Core ti = new Core();
        // out_start and out_size are filled in by the call but not used afterwards; out is read
        // directly by position.
        ti.sar(0, series.getBarCount() - 1, highs, lows, smoothing, .2, out_start, out_size, out);

        //read the output in reverse, leaving out its last entry
        ArrayList result = new ArrayList(10);
        for(int i = 1; i < numBars; i++){
            double value = out[numBars - i - 1];
            result.add(new Double(value));
        }
        return result;
    }
}
