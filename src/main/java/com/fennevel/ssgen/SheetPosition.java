/*
 * Mutable (index, sheet) coordinate that orders by sheet, then by index, and can step across the
 * sheets of a SheetLayout. Equality and hash cover both fields, so the setters change the hash of
 * an instance used as a map key or set element. move always returns a new instance and leaves this
 * one unchanged.
 */
package com.fennevel.ssgen;

public class SheetPosition implements Comparable {

	private int sheet;
	private int index;

	@Override
	public int compareTo(Object another) {
		// Any argument that is not a SheetPosition throws ClassCastException.
		return compareToPosition((SheetPosition)another);
	}
	
	/**
	 * Arguments come in index, sheet order, the reverse of how positions compare.
	 */
	public SheetPosition(int index, int sheet) {
		this.index = index;
		this.sheet = sheet;
	}

	public static SheetPosition of(int index, int sheet) {
		return new SheetPosition(index, sheet);
	}

	public int getSheet() {
		return sheet;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSheet(int sheet) {
		this.sheet = sheet;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + sheet;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SheetPosition other = (SheetPosition) obj;
		if (index != other.index)
			return false;
		if (sheet != other.sheet)
			return false;
		return true;
	}	
	
	// move within current master layout
	// if beWrapping == true, top edge wraps to bottom sheet etc.
	//
	public SheetPosition move(int deltaOffset, SheetLayout master) {
		return move(deltaOffset, master, true);
	}
	
	/**
	 * With sheet sizes [3, 4], index 2 on sheet 0 moved by +1 gives 3, which is at least 3, so the
	 * result is index 0 on sheet 1. The last sheet wraps to sheet 0 through the modulo. Overflow
	 * always lands on index 0 and never carries over more than one sheet. Without wrapping,
	 * stepping before index 0 on sheet 1 gives index 3, the last index of the same sheet, and
	 * stepping past the end gives index 0.
	 */
	public SheetPosition move(int deltaOffset, SheetLayout master, boolean beWrapping) {
		int newPos = getIndex() + deltaOffset;
		int origSheet = getSheet();
		int newSheet = getSheet();
		if (newPos < 0) {
			if (beWrapping) {
				newSheet = getSheet() == 0 ? master.sheetCount() - 1 : newSheet - 1;
			}
			newPos = master.sheetSize(newSheet);
			if (origSheet == newSheet) {
				newPos -= 1;
			}
		} else if (newPos >= master.sheetSize(newSheet)) {
			if (beWrapping) {
				newSheet++;
				newSheet %= master.sheetCount();
			}
			newPos = 0;			
		}
		return new SheetPosition(newPos, newSheet);
	}

	public interface SheetLayout {
		public int sheetCount();
		public int sheetSize(int n);
	}

	/**
	 * For example, (index 5, sheet 0) sorts before (index 1, sheet 1), because the sheet decides
	 * first.
	 */
	public int compareToPosition(SheetPosition another) {
		int result = Integer.valueOf(sheet).compareTo(Integer.valueOf(another.sheet));
		return result == 0 ? Integer.valueOf(index).compareTo(Integer.valueOf(another.index)) : result; 		
	}
	
}
