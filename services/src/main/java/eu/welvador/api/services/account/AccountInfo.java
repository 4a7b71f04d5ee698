package eu.welvador.api.services.account;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Serializable;

import java.util.Date;

/**
 * <p>
 * Содержит информацию об аккаунте клиента.
 * </p>
 */
public class AccountInfo implements Serializable {

	private String accountId = "";

	private double balance = 0.0;

	private int flags = 0;

	private int level = 0;

	/**
	 * serialize calls toCode() on this without a null check, so setState(null) makes serialize
	 * throw NullPointerException.
	 */
	private AccountState state = AccountState.NORMAL;

	/**
	 * Epoch millis 0 is also what serialize writes for a null date, so on the wire a null date and
	 * an unset date cannot be told apart.
	 */
	private Date banFinishDate = new Date(0);

	private long loyaltyPoints = 0;

	/**
	 * <p>
	 * Возвращает идентификатор аккаунта.
	 * </p>
	 * 
	 * @return Идентификатор аккаунта.
	 */
	public final String getAccountId() {
		return accountId;
	}

	/**
	 * <p>
	 * Возвращает баланс аккаунта.
	 * </p>
	 * 
	 * @return Баланс аккаунта.
	 */
	public final double getBalance() {
		return balance;
	}

	/**
	 * <p>
	 * Возвращает флаги аккаунта.
	 * </p>
	 * 
	 * @return Флаги аккаунта.
	 */
	public final int getFlags() {
		return flags;
	}

	/**
	 * <p>
	 * Возвращает уровень аккаунта.
	 * </p>
	 * 
	 * @return Уровень аккаунта.
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * <p>
	 * Возвращает текущее состояние аккаунта.
	 * </p>
	 * 
	 * @return Текущее состояние аккаунта.
	 */
	public final AccountState getState() {
		return state;
	}

	/**
	 * <p>
	 * Возвращает дату окончания текущего бана аккаунта.
	 * </p>
	 * 
	 * @return Дата окончания текущего бана аккаунта.
	 */
	public final Date getBanFinishDate() {
		return banFinishDate;
	}

	/**
	 * <p>
	 * Возвращает текущий рейтинг лояльности аккаунта.
	 * </p>
	 * 
	 * @return Текущий рейтинг лояльности аккаунта.
	 */
	public final long getLoyaltyPoints() {
		return loyaltyPoints;
	}

	/**
	 * <p>
	 * Устанавливает идентификатор аккаунта.
	 * </p>
	 * 
	 * @param accountId Идентификатор аккаунта.
	 */
	public final void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * <p>
	 * Устанавливает баланс аккаунта.
	 * </p>
	 * 
	 * @param balance Баланс аккаунта.
	 */
	public final void setBalance(double balance) {
		this.balance = balance;
	}

	/**
	 * <p>
	 * Устанавливает флаги аккаунта.
	 * </p>
	 * 
	 * @param flags Флаги аккаунта.
	 */
	public final void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * <p>
	 * Устанавливает уровень аккаунта.
	 * </p>
	 * 
	 * @param level Уровень аккаунта.
	 */
	public final void setLevel(int level) {
		this.level = level;
	}

	/**
	 * <p>
	 * Устанавливает текущее состояние аккаунта.
	 * </p>
	 * 
	 * @param state Текущее состояние аккаунта.
	 */
	public final void setState(AccountState state) {
		this.state = state;
	}

	/**
	 * <p>
	 * Устанавливает дату окончания текущего бана аккаунта.
	 * </p>
	 * 
	 * @param banFinishDate Дата окончания текущего бана аккаунта.
	 */
	public final void setBanFinishDate(Date banFinishDate) {
		this.banFinishDate = banFinishDate;
	}

	/**
	 * <p>
	 * Устанавливает текущий рейтинг лояльности аккаунта.
	 * </p>
	 * 
	 * @param loyaltyPoints Текущий рейтинг лояльности аккаунта.
	 */
	public final void setLoyaltyPoints(long loyaltyPoints) {
		this.loyaltyPoints = loyaltyPoints;
	}

	/**
	 * Field names here must match those in deserialize. A null account id is written as "" and a
	 * null ban date as 0.
	 */
	public void serialize(FormatWriter writer) throws Exception {
		writer.beginObject();
		writer.field("account_id").value(getAccountId() != null ? getAccountId() : "");
		writer.field("balance").value(getBalance());
		writer.field("flags").value(getFlags());
		writer.field("level").value(getLevel());
		// The state is sent as its numeric code; for example, BANNED is written as 3.
		writer.field("state").value(getState().toCode());
		// The date is sent as epoch milliseconds; for example, new Date(1000) is written as 1000.
		writer.field("ban_finish_date").value(getBanFinishDate() != null ? getBanFinishDate().getTime() : 0);
		writer.field("loyalty_points").value(getLoyaltyPoints());
		writer.endObject();
	}

	public void deserialize(FormatReader reader) throws Exception {
		reader.beginObject();

		// Fields may arrive in any order. Fields that are absent keep their current values, and
		// unknown fields are skipped with readAny so extra fields do not break parsing.
		while (reader.hasNext()) {
			String field = reader.readField();
			if (field.equals("account_id")) {
				setAccountId(reader.readString());
			} else if (field.equals("balance")) {
				setBalance(reader.readDouble());
			} else if (field.equals("flags")) {
				setFlags(reader.readInt());
			} else if (field.equals("level")) {
				setLevel(reader.readInt());
			} else if (field.equals("state")) {
				// An unknown code makes fromCode throw IllegalArgumentException, which aborts the
				// whole deserialize.
				setState(AccountState.fromCode(reader.readInt()));
			} else if (field.equals("ban_finish_date")) {
				setBanFinishDate(new Date(reader.readLong()));
			} else if (field.equals("loyalty_points")) {
				setLoyaltyPoints(reader.readLong());
			} else {
				reader.readAny();
			}
		}

		reader.endObject();
	}

}
