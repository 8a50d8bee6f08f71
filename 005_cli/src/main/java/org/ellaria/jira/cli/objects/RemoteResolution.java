/*
 * Resolution entity built from an id, name and description or from a JSON object. Its CSV and
 * formatted output come straight from the parent, and comparator delegates to the parent's
 * compareTo, so it sorts resolutions in their natural order.
 */
package org.ellaria.jira.cli.objects;

import java.util.Comparator;

import org.json.simple.JSONObject;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class RemoteResolution extends IdNameDescriptionEntity {

	public RemoteResolution(Long id, String name, String description) {
		super(id, name, description);
	}

	public RemoteResolution(JSONObject json) {
		super(json);
	}

	public void appendCsv(StringBuilder builder) {
		super.appendCsv(builder);
	}

	public void appendFormattedOutput(StringBuilder builder) {
		super.appendFormattedOutput(builder);
	}

	public static Comparator<RemoteResolution> comparator = new Comparator<RemoteResolution>() {
		@Override
		public int compare(RemoteResolution o1, RemoteResolution o2) {
			return o1.compareTo(o2);
		}
	};

}
