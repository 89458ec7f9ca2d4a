/*
 * Relation between two issues parsed from JSON: type, delay, source issue_id and target
 * issue_to_id. relationTypeText turns it into a localized label from the viewpoint of a given
 * issue. When that issue is issue_id, the active form is used (duplicates, blocks, precedes,
 * copied to), and for any other issue the passive form. An unrecognized type falls back to
 * "relates to".
 */
package com.teltavel.redmine.core.beans;

import android.content.Context;

import com.teltavel.redmine.R;

import org.json.JSONObject;

public class IssueRelation extends BaseObject {

	private String relationType;
	private int delay;
	private int issueId;
	private int issueToId;

	public IssueRelation(Site site, String json) {
		// Set before parsing, so a missing or JSON-null delay leaves 0.
		this.setDelay(0);
		super.setJSONObject(site, json);

		try {
			JSONObject o = new JSONObject(json);

			if (o.has("relation_type")) {
				setRelationType(o.getString("relation_type"));
			}

			if (o.has("delay") && !o.isNull("delay")) {
				setDelay(o.getInt("delay"));
			}

			if (o.has("issue_id")) {
				setIssueId(o.getInt("issue_id"));
			}

			if (o.has("issue_to_id")) {
				setIssueToId(o.getInt("issue_to_id"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * For example, a "blocks" relation with issue_id 5 gives label_blocks when viewed from issue 5
	 * and label_blocked_by from issue 9 or any other issue.
	 */
	public String relationTypeText(Issue issue, Context context) {
		String relationTypeText;
		String delayText = "";
		if ("duplicates".equals(getRelationType())) {
			if (issue.getRemoteId() == this.getIssueId()) {
				relationTypeText = context.getString(R.string.label_duplicates);
			} else {
				relationTypeText = context
						.getString(R.string.label_duplicated_by);
			}
		} else if ("blocks".equals(getRelationType())) {
			if (issue.getRemoteId() == this.getIssueId()) {
				relationTypeText = context.getString(R.string.label_blocks);
			} else {
				relationTypeText = context.getString(R.string.label_blocked_by);
			}
		} else if ("precedes".equals(getRelationType())) {
			// Only "precedes" gets a delay suffix. Delay 1 gives " (1" plus label_day_plural and "
			// )". Delay 3 also appends label_blocked_by before " )". Zero or below adds nothing.
			if (this.getDelay() == 1) {
				delayText = " (" + this.getDelay() + context.getString(R.string.label_day_plural) + " )";
			} else if(this.getDelay() > 1){
				delayText = " (" + this.getDelay() + context.getString(R.string.label_day_plural) + " " + context.getString(R.string.label_blocked_by) + " )";
			}
			if (issue.getRemoteId() == this.getIssueId()) {
				relationTypeText = context.getString(R.string.label_precedes) + delayText;
			} else {
				relationTypeText = context.getString(R.string.label_follows) + delayText;
			}
		} else if ("copied_to".equals(getRelationType())) {
			if (issue.getRemoteId() == this.getIssueId()) {
				relationTypeText = context.getString(R.string.label_copied_to);
			} else {
				relationTypeText = context
						.getString(R.string.label_copied_from);
			}
		} else {
			relationTypeText = context.getString(R.string.label_relates_to);
		}
		return relationTypeText;
	}

	public int getIssueId() {
		return issueId;
	}

	public void setIssueId(int issueId) {
		this.issueId = issueId;
	}

	public int getIssueToId() {
		return issueToId;
	}

	public void setIssueToId(int issueToId) {
		this.issueToId = issueToId;
	}

}
