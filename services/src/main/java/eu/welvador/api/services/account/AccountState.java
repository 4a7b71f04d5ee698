/*
 * Account states with the integer codes used on the wire: toCode gives the code that AccountInfo
 * writes and fromCode maps it back.
 */
package eu.welvador.api.services.account;

public enum AccountState {

	NORMAL(1), BLOCKED(2), BANNED(3), FROZEN(4), DELETED(5);

	public static AccountState fromCode(int code) {
		switch (code) {

		case 1:
			return NORMAL;

		case 2:
			return BLOCKED;

		case 3:
			return BANNED;

		case 4:
			return FROZEN;

		case 5:
			return DELETED;

		// Any code outside 1 to 5, such as 0, throws, so reading an AccountInfo with that state
		// fails.
		default:
			throw new IllegalArgumentException("Invalid code for AccountState enumeration: " + code);

		}
	}

	public int toCode() {
		return code;
	}

	private int code;

	private AccountState(int code) {
		this.code = code;
	}

}
