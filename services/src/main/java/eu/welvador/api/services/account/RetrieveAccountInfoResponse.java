package eu.welvador.api.services.account;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

/**
 * <p>
 * Является ответом на запрос информации об аккаунте. Содержит объект AccountInfo, описывающий аккаунт.
 * </p>
 */
public class RetrieveAccountInfoResponse implements Response {

	/**
	 * The default is non-null because serialize and deserialize call into this object directly;
	 * setAccountInfo(null) makes either throw NullPointerException.
	 */
	private AccountInfo accountInfo = new AccountInfo();

	/**
	 * <p>
	 * Возвращает информацию об аккаунте клиента.
	 * </p>
	 * 
	 * @return Информация об аккаунте клиента.
	 */
	public final AccountInfo getAccountInfo() {
		return accountInfo;
	}

	/**
	 * <p>
	 * Устанавливает информацию об аккаунте клиента.
	 * </p>
	 * 
	 * @param accountInfo Информация об аккаунте клиента.
	 */
	public final void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public void serialize(FormatWriter writer) throws Exception {
		writer.beginObject();
		// Only the field name is written here; AccountInfo writes the nested object itself.
		writer.field("account_info");
		getAccountInfo().serialize(writer);
		writer.endObject();
	}

	public void deserialize(FormatReader reader) throws Exception {
		reader.beginObject();

		while (reader.hasNext()) {
			String field = reader.readField();
			if (field.equals("account_info")) {
				// This fills the existing instance, so fields missing from the nested object keep
				// their prior values.
				getAccountInfo().deserialize(reader);
			} else {
				reader.readAny();
			}
		}

		reader.endObject();
	}

}
