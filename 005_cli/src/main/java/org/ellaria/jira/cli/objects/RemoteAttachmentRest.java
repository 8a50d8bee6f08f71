package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Attachment built from a REST JSON object. Its natural order is by file name ignoring case, then
 * by created with newer first.
 */
public class RemoteAttachmentRest extends RemoteSimpleEntity implements Comparable<RemoteAttachmentRest> {

	protected String fileName;
	protected RemoteUserRest author;
	protected String created;
	protected String mimeType;
	protected String thumbnailUrl;
	protected String contentUrl;
	protected Integer size;

	/**
	 * Constructor which only requires an id and a file name.
	 *
	 * @param id       the id for the attachment
	 * @param fileName the name for the file
	 */
	public RemoteAttachmentRest(final Long id, final String fileName) {
		super(id);
		this.fileName = fileName;
	}

	/**
	 * Constructor which uses the JSON object to create everything.
	 *
	 * @param rest object to use
	 * @throws AbstractRemoteClient.RemoteRestException on any JSON exception
	 */
	public RemoteAttachmentRest(final JSONObject rest) throws AbstractRemoteClient.RemoteRestException {
		super(rest);
		fileName = CliUtils.getString(rest, "filename");
		// The author is a nested object: it is read as text and parsed again into JSON before
		// building the user.
		author = new RemoteUserRest(CliUtils.getJson(CliUtils.getString(rest, "author")));
		created = CliUtils.getString(rest, "created");
		mimeType = CliUtils.getString(rest, "mimeType");
		thumbnailUrl = CliUtils.getString(rest, "thumbnail");
		contentUrl = CliUtils.getString(rest, "content");
		size = CliUtils.getInteger(rest, "size");
	}

	/**
	 * Appends the header row in CSV format.
	 *
	 * @param sb the string builder to use
	 */
	public static void appendCsvHeader(final StringBuilder sb) {
		sb.append("\"Id\",\"Name\",\"MIME Type\",\"Size\",\"Date Created\",\"Author\"");
	}

	/**
	 * Appends the string to the builder in CSV format.
	 *
	 * @param sb            the string builder being used
	 * @param jiraDateTime the date/time format to use
	 * @throws CliClient.ClientException a client exception
	 */
	public void appendCsv(final StringBuilder sb, final String jiraDateTime)
			throws CliClient.ClientException {
		CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getFileName());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getMimeType());
		CliUtils.appendDoubleQuoteStringWithComma(sb, getSize());
		// created is parsed with the REST timestamp pattern and reformatted with jiraDateTime,
		// using the conversion variant that does not throw on a bad value.
		CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.convertDateStringNoException(getCreated(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ", jiraDateTime));
		// The last column has no trailing comma. The six values must stay in the same order as
		// appendCsvHeader.
		CliUtils.appendDoubleQuoteString(sb, getAuthor().getUserId());
	}

	/**
	 * Appends the string to the builder in header format.
	 *
	 * @param sb the string builder being used
	 * @throws CliClient.ClientException a client exception
	 */
	public void appendFormattedOutput(final StringBuilder sb)
			throws CliClient.ClientException {
		sb.append("\n").append(CliUtils.prettyOutput("Id", getId()));
		sb.append("\n").append(CliUtils.prettyOutput("File Name", getFileName()));
	}

	/**
	 * Returns the field file name.
	 *
	 * @return the field fileName.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the file name.
	 *
	 * @param fileName the new fileName
	 */
	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the field author.
	 *
	 * @return the field author.
	 */
	public RemoteUserRest getAuthor() {
		return author;
	}

	/**
	 * Sets the author.
	 *
	 * @param author the new author
	 */
	public void setAuthor(final RemoteUserRest author) {
		this.author = author;
	}

	/**
	 * Returns the field created.
	 *
	 * @return the field created.
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * Sets the created date.
	 *
	 * @param created the new created
	 */
	public void setCreated(final String created) {
		this.created = created;
	}

	/**
	 * Returns the field mimeType.
	 *
	 * @return the field mimeType.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type.
	 *
	 * @param mimeType the new mimeType
	 */
	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Returns the field thumbnailUrl.
	 *
	 * @return the field thumbnailUrl.
	 */
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * Sets the thumbnail URL.
	 *
	 * @param thumbnailUrl the new thumbnailUrl
	 */
	public void setThumbnailUrl(final String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * Returns the field contentUrl.
	 *
	 * @return the field contentUrl.
	 */
	public String getContentUrl() {
		return contentUrl;
	}

	/**
	 * Sets the content URL.
	 *
	 * @param contentUrl the new contentUrl
	 */
	public void setContentUrl(final String contentUrl) {
		this.contentUrl = contentUrl;
	}

	/**
	 * Gets the size field.
	 *
	 * @return the size field
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * Sets  the size field.
	 *
	 * @param size the new size field
	 */
	public void setSize(final Integer size) {
		this.size = size;
	}

	/**
	 * Implemented for Comparable interface.
	 *
	 * @param object the other object
	 * @return the comparison of the two
	 */
	@Override
	public int compareTo(final RemoteAttachmentRest object) {
		// Names differing only in case, such as "a.txt" and "A.TXT", tie here. Ties are broken by
		// created with the arguments reversed, so the later string sorts first. A null file name
		// or created throws NullPointerException.
		int compare = getFileName().toLowerCase().compareTo(object.getFileName().toLowerCase());
		if (compare != 0) {
			return compare;
		} else {
			return (object.getCreated().compareTo(getCreated()));
		}
	}

	/**
	 * Public static comparator used when sort an arrays/maps with these objects.
	 */
	public static Comparator<RemoteAttachmentRest> comparator = new Comparator<RemoteAttachmentRest>() {
		// Delegates to compareTo, so sorting with this comparator gives the same order as natural
		// ordering.
		@Override
		public int compare(final RemoteAttachmentRest o1, final RemoteAttachmentRest o2) {
			return o1.compareTo(o2);
		}
	};
}
