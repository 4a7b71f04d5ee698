package eu.welvador.api.services.account;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

import java.util.Date;

/**
 * <p>
 * Запрос на бан аккаунта.
 * </p>
 */
public class BanAccountRequest implements Request {

	/**
	 * Fields default to "" and epoch 0 so that a fresh request serializes without tripping any of
	 * the null fallbacks.
	 */
	private String accountId = "";

	/**
	 * Epoch millis 0 is also what serialize writes for a null date, so on the wire a null date and
	 * an unset date cannot be told apart.
	 */
	private Date banFinishDate = new Date(0);

	private String internalReason = "";

	private String publicReason = "";

	private String userIp = "";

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
	 * Возвращает дату окончания бана аккаунта.
	 * </p>
	 * 
	 * @return Дата окончания бана аккаунта.
	 */
	public final Date getBanFinishDate() {
		return banFinishDate;
	}

	/**
	 * <p>
	 * Возвращает внутреннюю причину бана аккаунта.
	 * </p>
	 * 
	 * @return Внутренняя причина бана аккаунта.
	 */
	public final String getInternalReason() {
		return internalReason;
	}

	/**
	 * <p>
	 * Возвращает публичную причину бана аккаунта.
	 * </p>
	 * 
	 * @return Публичная причина бана аккаунта.
	 */
	public final String getPublicReason() {
		return publicReason;
	}

	/**
	 * <p>
	 * Возвращает IP адрес инициатора запроса бана.
	 * </p>
	 * 
	 * @return IP адрес инициатора запроса бана.
	 */
	public final String getUserIp() {
		return userIp;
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
	 * Устанавливает дату окончания бана аккаунта.
	 * </p>
	 * 
	 * @param banFinishDate Дата окончания бана аккаунта.
	 */
	public final void setBanFinishDate(Date banFinishDate) {
		this.banFinishDate = banFinishDate;
	}

	/**
	 * <p>
	 * Устанавливает внутреннюю причину бана аккаунта.
	 * </p>
	 * 
	 * @param internalReason Внутренняя причина бана аккаунта.
	 */
	public final void setInternalReason(String internalReason) {
		this.internalReason = internalReason;
	}

	/**
	 * <p>
	 * Устанавливает публичную причину бана аккаунта.
	 * </p>
	 * 
	 * @param publicReason Публичная причина бана аккаунта.
	 */
	public final void setPublicReason(String publicReason) {
		this.publicReason = publicReason;
	}

	/**
	 * <p>
	 * Устанавливает IP адрес инициатора запроса бана.
	 * </p>
	 * 
	 * @param userIp IP адрес инициатора запроса бана.
	 */
	public final void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	/**
	 * Field names here must match those in deserialize. Null strings are written as "" and a null
	 * date as 0.
	 */
	public void serialize(FormatWriter writer) throws Exception {
		writer.beginObject();
		writer.field("account_id").value(getAccountId() != null ? getAccountId() : "");
		// The date is sent as epoch milliseconds; for example, new Date(86400000) is written as
		// 86400000.
		writer.field("ban_finish_date").value(getBanFinishDate() != null ? getBanFinishDate().getTime() : 0);
		writer.field("internal_reason").value(getInternalReason() != null ? getInternalReason() : "");
		writer.field("public_reason").value(getPublicReason() != null ? getPublicReason() : "");
		writer.field("user_ip").value(getUserIp() != null ? getUserIp() : "");
		writer.endObject();
	}

	public void deserialize(FormatReader reader) throws Exception {
		reader.beginObject();

		// Fields may arrive in any order. Fields that are absent keep their defaults, and unknown
		// fields are consumed with readAny so the reader stays aligned.
		while (reader.hasNext()) {
			String field = reader.readField();
			if (field.equals("account_id")) {
				setAccountId(reader.readString());
			} else if (field.equals("ban_finish_date")) {
				setBanFinishDate(new Date(reader.readLong()));
			} else if (field.equals("internal_reason")) {
				setInternalReason(reader.readString());
			} else if (field.equals("public_reason")) {
				setPublicReason(reader.readString());
			} else if (field.equals("user_ip")) {
				setUserIp(reader.readString());
			} else {
				reader.readAny();
			}
		}

		reader.endObject();
	}

}
