/*
 * Empty ban reply: it writes an empty object and, when reading, discards each field by reading its
 * name and then its value, so any extra fields are skipped.
 */
package eu.welvador.api.services.account;

import eu.welvador.api.format.FormatReader;
import eu.welvador.api.format.FormatWriter;
import eu.welvador.api.services.Response;

/**
 * <p>
 * Является ответом на запрос бана аккаунта.
 * </p>
 */
public class BanAccountResponse implements Response {

	public void serialize(FormatWriter writer) throws Exception {
		writer.beginObject();
		writer.endObject();
	}

	public void deserialize(FormatReader reader) throws Exception {
		reader.beginObject();

		while (reader.hasNext()) {
			reader.readField();
			reader.readAny();
		}

		reader.endObject();
	}

}
