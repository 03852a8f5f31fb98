package com.fennevel.ssgen.commonobjc.domain.trade;

// Used for the short side of a TradeGroup.
public class DefaultSymbolPosition extends SymbolPosition {
}
