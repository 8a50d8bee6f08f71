/*
 * Models one named value with its creator and last-set time, filled either directly or from a JSON
 * object's value, creator and last_set fields. It renders either as labelled lines or as three
 * quoted CSV cells, and its header row matches those cells column for column.
 */
package com.galdalin.slack.cli.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.AbstractEntity;

public class ValueEntity extends AbstractEntity
{
	protected String name;
	protected String value;
	protected String creator;
	protected Long updated;

	public ValueEntity(String name, String value, String creator, Long updated)
	{
		this.name = name;
		this.value = value;
		this.creator = creator;
		this.updated = updated;
	}

	public ValueEntity(String name, JSONObject object)
	{
		this(name,
			JsonUtils.getString(object, "value"),
			JsonUtils.getString(object, "creator"),
			Long.valueOf(JsonUtils.getLong(object, "last_set")));
	}

	@Override
	public void appendFormattedOutput(StringBuilder builder)
	{
		PrettyUtils.appendLine(builder, "Name", getName());
		PrettyUtils.appendLine(builder, "Value", getValue());
		PrettyUtils.appendLine(builder, "Creator", getCreator());
		// Time shows the raw stored number, whereas the CSV output formats it as a date.
		PrettyUtils.appendLine(builder, "Time", getUpdated());
	}

	public void appendCsvHeader(StringBuilder csvBuilder)
	{
		// For the name Status this writes "Status","Status Creator","Status Last Updated". These
		// are the same three columns appendCsv fills, and there is no trailing comma.
		csvBuilder.append("\"").append(name).append("\",").append("\"").append(name).append(
			" Creator\",\"").append(name).append(" Last Updated\"");
	}

	public void appendCsv(StringBuilder csvBuilder)
	{
		// Uses a default DateFormatHelper.
		appendCsv(csvBuilder, new DateFormatHelper());
	}

	public void appendCsv(StringBuilder csvBuilder, DateFormatHelper dateFormatHelper)
	{
		CliUtils.appendDoubleQuoteStringWithComma(csvBuilder, getValue());
		CliUtils.appendDoubleQuoteStringWithComma(csvBuilder, getCreator());
		CliUtils.appendDoubleQuoteString(csvBuilder, getUpdated(dateFormatHelper));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getUpdated(DateFormatHelper dateFormatHelper)
	{
		// The stored time is treated as seconds and multiplied by 1000 for the formatter, so
		// 1500000000 becomes 1500000000000 ms. A null updated throws NullPointerException on
		// unboxing.
		return dateFormatHelper.getLongDateAsString(getUpdated() * 1000);
	}

	public Long getUpdated()
	{
		return updated;
	}

	public void setUpdated(Long updated)
	{
		this.updated = updated;
	}
}
