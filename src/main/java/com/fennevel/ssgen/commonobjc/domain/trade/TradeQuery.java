/*
 * Callback that supplies the trade query TradeLoader.loadGroupedTrades reads under its database
 * lock.
 */
package com.fennevel.ssgen.commonobjc.domain.trade;

import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

interface TradeQuery
{
    public abstract CursorReader runQuery(DatabaseWrapper db);
}
