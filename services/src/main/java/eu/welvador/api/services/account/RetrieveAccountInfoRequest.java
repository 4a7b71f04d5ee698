package eu.welvador.api.services.account;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Request;

/**
 * <p>
 * Запрос информации об аккаунте клиента.
 * </p>
 */
public class RetrieveAccountInfoRequest implements Request {

	private String accountId = "";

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
	 * Устанавливает идентификатор аккаунта.
	 * </p>
	 * 
	 * @param accountId Идентификатор аккаунта.
	 */
	public final void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * A null id is written as "", so the field is always present.
	 */
	public void serialize(FormatWriter writer) throws Exception {
		writer.beginObject();
		writer.field("account_id").value(getAccountId() != null ? getAccountId() : "");
		writer.endObject();
	}

	public void deserialize(FormatReader reader) throws Exception {
		reader.beginObject();

		// An absent account_id keeps the default "", and unknown fields are skipped with readAny.
		while (reader.hasNext()) {
			String field = reader.readField();
			if (field.equals("account_id")) {
				setAccountId(reader.readString());
			} else {
				reader.readAny();
			}
		}

		reader.endObject();
	}

}
