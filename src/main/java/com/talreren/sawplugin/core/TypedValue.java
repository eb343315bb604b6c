package com.talreren.sawplugin.core;

/*
 * Utility object class for tagged values.
 */

public class TypedValue {

	/**
	 * Each kind has its own slots. Single uses only the first two slots, while pair and triple
	 * hold four each. Unset slots read as an empty string.
	 */
	private String firstSingle = "";
	private String secondSingle = "";
	private String firstPair = "";
	private String secondPair = "";
	private String thirdPair = "";
	private String fourthPair = "";
	private String firstTriple = "";
	private String secondTriple = "";
	private String thirdTriple = "";
	private String fourthTriple = "";
	
	/* Base kind for empty field type. */
	
	static final int EmptyKind = 0;
	
	/* Base kind for single value type. */
	
	static final int SingleKind = 1;
	
	/* Base kind for paired values type. */
	
	static final int PairKind = 2;
	
	/* Base kind for triple values type. */
	
	static final int TripleKind = 3;
	
	/**
	 * Minus one marks no kind. It, and any value outside 0 to 3, make every getter return an empty
	 * string and every check return false.
	 */
	private int kind = -1;
	
	/*
	 * Store the fields in the slots of the new kind, then set the new kind flag.
	 */

	public void set(int kind, String firstField, String secondField,
			String thirdField, String fourthField) {

		// Nulls are stored as empty strings, so the getters never return null.
		if (firstField == null)
			firstField = "";
		
		if (secondField == null)
			secondField = "";
		
		if (thirdField == null)
			thirdField = "";
		
		if (fourthField == null)
			fourthField = "";
		
		// The switch sees the kind given to this call, so a kind 2 value given set(3, ...) writes
		// the triple slots that later getters read.
		switch (kind) {
			case EmptyKind:
				break;
				
			// For a single value, the third and fourth fields are not stored.
			case SingleKind:
				firstSingle = firstField;
				secondSingle = secondField;
				break;
			
			case PairKind:
				firstPair = firstField;
				secondPair = secondField;
				thirdPair = thirdField;
				fourthPair = fourthField;
				break;
			
			case TripleKind:
				firstTriple = firstField;
				secondTriple = secondField;
				thirdTriple = thirdField;
				fourthTriple = fourthField;
				break;
		}
		
		this.kind = kind;
	}
	
	/*
	 * Get the first field value for the current kind.
	 */

	public String getFirst() {
		if (kind == EmptyKind)
			return "";
		else if (kind == SingleKind)
			return firstSingle;
		else if (kind == PairKind)
			return firstPair;
		else if (kind == TripleKind)
			return firstTriple;
		else
			return "";
	}
	
	/*
	 * Get the second field value for the current kind.
	 */

	public String getSecond() {
		if (kind == EmptyKind)
			return "";
		else if (kind == SingleKind)
			return secondSingle;
		else if (kind == PairKind)
			return secondPair;
		else if (kind == TripleKind)
			return secondTriple;
		else
			return "";
	}
	
	/*
	 * Get the third field value for the current kind.
	 */

	public String getThird() {
		if (kind == EmptyKind)
			return "";
		else if (kind == SingleKind)
			return "";
		else if (kind == PairKind)
			return thirdPair;
		else if (kind == TripleKind)
			return thirdTriple;
		else
			return "";
	}
	
	/*
	 * Get the fourth field value for the current kind.
	 */

	public String getFourth() {
		if (kind == EmptyKind)
			return "";
		else if (kind == SingleKind)
			return "";
		else if (kind == PairKind)
			return fourthPair;
		else if (kind == TripleKind)
			return fourthTriple;
		else
			return "";
	}
	
	/*
	 * True if the kind flag is set to any base-level kind.
	 */

	public boolean isAssigned() {
		if (kind == EmptyKind)
			return false;
		else if (kind == SingleKind)
			return true;
		else if (kind == PairKind)
			return true;
		else if (kind == TripleKind)
			return true;
		else
			return false;
	}
	
	/*
	 * Returns true if kind flag represents a valid item.
	 */

	public boolean isValid() {
		if (kind == EmptyKind)
			return false;
		else if (kind == SingleKind)
			return true;
		else if (kind == PairKind)
			return true;
		else if (kind == TripleKind)
			return true;
		else
			return false;
	}
	
	/*
	 * Returns true if kind flag represents a compound item.
	 */

	public boolean isCompound() {
		// Gives the same result as isNested: true only for the pair and triple kinds.
		if (kind == EmptyKind)
			return false;
		else if (kind == SingleKind)
			return false;
		else if (kind == PairKind)
			return true;
		else if (kind == TripleKind)
			return true;
		else
			return false;
	}
	
	/*
	 * Returns true if kind flag represents a nested item.
	 */

	public boolean isNested() {
		if (kind == EmptyKind)
			return false;
		else if (kind == SingleKind)
			return false;
		else if (kind == PairKind)
			return true;
		else if (kind == TripleKind)
			return true;
		else
			return false;
	}
	
	/*
	 * Constructor for the tagged value object.
	 */

	public TypedValue(int kind, String firstField, String secondField,
			String thirdField, String fourthField) {

		// set stores the fields in the slots of the requested kind.
		this.kind = kind;
		set(kind, firstField, secondField, thirdField, fourthField);
	}
	
	/*
	 * Return the internal kind tag value.
	 */

	public int getKind() {
		return kind;
	}
}
