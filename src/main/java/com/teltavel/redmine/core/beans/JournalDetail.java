/*
 * Turns one changed field of a journal entry into a one-line, Textile-style summary. setJSONObject
 * reads property, old_value and new_value, puts "#" before parent issue ids, then calls
 * parseDescription. parseDescription chooses a label and format from the detail's name or property
 * and resolves ids to names through getObjName and the site's stores. It writes the line through
 * summaryText, whose word order follows the device language captured when the object is built.
 */
package com.teltavel.redmine.core.beans;

import android.content.Context;

import com.teltavel.redmine.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class JournalDetail extends BaseObject {
	public String property = null;
	public String oldValue = null;
	public String newValue = null;
	public String description = null;
	private Context context;
	/**
	 * Language code read once at construction; summaryText and the description branch switch on
	 * it, so a later change of device language is not seen by this object.
	 */
	private String locale;

	public JournalDetail(Context context) {
		this.context = context;
		locale = Locale.getDefault().getLanguage();
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Needs property and the old and new values set first, as setJSONObject does; projectId scopes
	 * the version and category lookups.
	 */
	public void parseDescription(final int projectId) {
		// field key -> [label, optional class name used to resolve ids]
		Map<String, List<String>> nameObjInfo = new HashMap<String, List<String>>() {
			{
				put("fixed_version_id",Arrays.asList(new String[] { context.getString(R.string.field_fixed_version), RedmineVersion.class.getName() }));
				put("priority_id", Arrays.asList(new String[] { context.getString(R.string.field_priority), Priority.class.getName() }));
				put("status_id", Arrays.asList(new String[] { context.getString(R.string.field_status), IssueStatus.class.getName() }));
				put("assigned_to_id",Arrays.asList(new String[] { context.getString(R.string.field_assigned_to), User.class.getName() }));
				put("done_ratio", Arrays.asList(new String[] { context.getString(R.string.field_done_ratio) }));
				put("start_date", Arrays.asList(new String[] { context.getString(R.string.field_start_date) }));
				put("due_date", Arrays.asList(new String[] { context.getString(R.string.field_due_date) }));
				put("subject", Arrays.asList(new String[] { context.getString(R.string.field_subject) }));
				put("tracker_id", Arrays.asList(new String[] { context.getString(R.string.field_tracker), Tracker.class.getName() }));
				put("category_id", Arrays.asList(new String[] { context.getString(R.string.field_category), IssueCategory.class.getName() }));
				put("project_id", Arrays.asList(new String[] { context.getString(R.string.field_project), Project.class.getName() }));
				put("estimated_hours", Arrays.asList(new String[] { context.getString(R.string.field_estimated_hours) }));
				put("parent_id", Arrays.asList(new String[] { context.getString(R.string.field_parent_issue) }));
			}
		};

		// Matched against getName(), not property, so attribute changes are handled here before
		// the relation, attachment and custom-field checks on property.
		if (nameObjInfo.keySet().contains(getName())) {
			List<String> objInfo = nameObjInfo.get(getName());
			// Two entries mean the values are ids to be resolved to names. getObjName returns null
			// only for a null id, so the fallback keeps null and summaryText then reads it as set
			// or deleted. For example, status ids "1" to "5" become the two status names when both
			// are in the site's store.
			if (objInfo.size() == 2) {
				setDescription(summaryText(objInfo.get(0),
						getObjName(objInfo.get(1), getOldValue(), projectId) == null ? getOldValue() : getObjName(objInfo.get(1), getOldValue(), projectId),
						getObjName(objInfo.get(1), getNewValue(), projectId) == null ? getNewValue() : getObjName(objInfo.get(1), getNewValue(), projectId), context));
			} else { 
				// Hours are shown with two decimals in the default locale, e.g. "3" gives "3.00".
				// A null or non-numeric value makes parseFloat throw, and the raw strings are used
				// instead.
				if(getName().equals("estimated_hours")){
					try{
						setDescription(summaryText(objInfo.get(0),String.format("%.2f", Float.parseFloat(getOldValue())), String.format("%.2f", Float.parseFloat(getNewValue())), context));
					}catch(Exception e){
						setDescription(summaryText(objInfo.get(0), getOldValue(), getNewValue(), context));
					}
				}else{
					setDescription(summaryText(objInfo.get(0), getOldValue(), getNewValue(), context));
				}
			}
		} else if ("relation".equals(getProperty())) {
			// No new value means the relation was removed, so the old value holds the related
			// issue number.
			if (getNewValue() == null) {
				setDescription("* *" + context.getString(R.string.label_relates_to) + "*  #" + getOldValue() + " "+ context.getString(R.string.text_journal_deleted));
			} else {
				setDescription("* *" + context.getString(R.string.label_relates_to)	+ "*  #" + getNewValue()+ context.getString(R.string.label_added));
			}
		} else if ("attachment".equals(getProperty())) {//첨부
			// An old value means the file was removed and a new value means it was added; with
			// neither, the description stays null.
			if (getOldValue() != null) {
				setDescription("* *" + context.getString(R.string.field_filename)+ "* "+ context.getString(R.string.text_journal_deleted)+" (-_" + getOldValue() + "_-)\n");
			} else if (getNewValue() != null) {
				setDescription("* *" + context.getString(R.string.field_filename) + "*" + getNewValue()+ context.getString(R.string.label_added)+"\n");
			}
		} else if ("description".equals(getName())) {
			String description;
			// Korean output keeps a space between the label and the changed text; other languages
			// join them directly.
			if(locale.equals("ko"))
				description = "* *" + context.getString(R.string.field_description) + "* " + context.getString(R.string.text_journal_changed_no_detail) + "\n";
			else
				description = "* *" + context.getString(R.string.field_description) + "*" + context.getString(R.string.text_journal_changed_no_detail) + "\n";
				
			setDescription(description);
		} else if ("cf".equals(getProperty())) {
			// For custom fields the name holds the numeric field id; a non-numeric name throws
			// here and the exception ends in setJSONObject's catch.
			CustomField customField = this.getSite().findCustomField(Integer.parseInt(getName()));
			setDescription(summaryText(customField.getName(), getOldValue(),getNewValue(), context));
		} else {
			// Unmatched details get an empty line, so they add no text to the journal's
			// description.
			setDescription("");
		}
	}

	/**
	 * Picks the lookup by substring of the class name, so "IssueStatus" matches "Status" and
	 * "IssueCategory" matches "Category". Version is tested first, then priority, status,
	 * category, user, tracker and project. A non-numeric idStr throws NumberFormatException to the
	 * caller.
	 */
	public String getObjName(String classname, String idStr, int projectId) {
		if (idStr == null) {
			return null;
		}

		if (classname.contains("RedmineVersion")) {
			RedmineVersion version = getSite().findVersion(projectId, Integer.parseInt(idStr));
			if (version != null && version.getName() != null) {
				return version.getName();
			}
		} else if (classname.contains("Priority")) {
			Priority pri = getSite().findPriority(Integer.parseInt(idStr));
			if (pri != null) {
				return pri.getName();
			}
		} else if (classname.contains("Status")) {
			IssueStatus sta = getSite().findStatus(Integer.parseInt(idStr));
			if (sta != null) {
				return sta.getName();
			}
		} else if (classname.contains("Category")) {
			IssueCategory cat = getSite().findCategory(projectId, Integer.parseInt(idStr));
			if (cat != null) {
				return cat.getName();
			}
		} else if (classname.contains("User")) {
			// Looks up by id alone, with no name passed.
			User u = getSite().findUser(Integer.parseInt(idStr), null);
			if (u != null) {
				return u.getName();
			}
		} else if (classname.contains("Tracker")) {
			Tracker tracker = getSite().findTracker(Integer.parseInt(idStr));
			if (tracker != null) {
				return tracker.getName();
			}
		} else if (classname.contains("Project")) {
			Project project = getSite().findProject(Integer.parseInt(idStr));
			if (project != null) {
				return project.getName();
			}
		}

		// Unknown class names and ids not found in the site's stores fall back to the raw id
		// string.
		return idStr;
	}
	
	/**
	 * Three shapes in every language: to null means deleted, with the old value struck out as
	 * (-_x_-); from null means newly set; otherwise changed from one value to the other. Only the
	 * word order and the string resources used differ by language.
	 */
	private String summaryText(String what, String from, String to, Context context) {
		if(locale.equals("ko")){
			if (to == null) {
				return "* *" + what + "* " + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			if (from == null) {
				return "* *" + what + "*" + context.getString(R.string.text_journal_set_to_1) + " _" + to + "_ "+ context.getString(R.string.text_journal_set_to_2)+ context.getString(R.string.text_journal_set_to_3) + "\n";
			}
			return "* *" + what + "*" + context.getString(R.string.text_journal_changed_1) + " _" + from + "_ "	+ context.getString(R.string.label_date_to) + " _" + to + "_ " +  context.getString(R.string.text_journal_changed_3) +"\n";
		}else if(locale.equals("de")){
			if (to == null) {
				return "* *" + what +" *" + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			if (from == null) {
				return "* *" + what +" *" + context.getString(R.string.text_journal_set_to_1) + " _" + to + "_ "+ context.getString(R.string.text_journal_set_to_2)+ "\n";
			}
			return "* *" + what + " *" + context.getString(R.string.text_journal_changed_1) + " _" + from + "_ " + context.getString(R.string.text_journal_changed_2) + " _" + to + "_ " +  context.getString(R.string.text_journal_changed_3) +  "\n";
		}else if(locale.equals("ja")){
			if (to == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			if (from == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_set_to_1) + " _" + to + "_ "+ context.getString(R.string.text_journal_set_to_2)+ "\n";
			}
			return "* *" + what + " *" + context.getString(R.string.text_journal_changed_1) + " _" + from + "_ " + context.getString(R.string.text_journal_changed_2) + " _" + to + "_ " +  context.getString(R.string.text_journal_changed_3) + "\n";
		}else if(locale.equals("ru")){
			if (to == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			
			if (from == null) {
				// Russian puts the verb before the field label.
				return "* " + context.getString(R.string.text_journal_set_to_1) + " *" + what + "* " + context.getString(R.string.text_journal_set_to_2) + " _" + to + "_ "+ "\n";
			}
			
			return "* " + context.getString(R.string.text_journal_changed_1) + " *" + what + " *" + context.getString(R.string.text_journal_changed_2) + " _" + from + "_ " + context.getString(R.string.text_journal_changed_3) +" _" + to + "_" + "\n";
		}else if(locale.equals("tr")){
			if (to == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			
			if (from == null) {
				return "* *" + what + " * _" + to + "_ " + context.getString(R.string.text_journal_set_to_1) + "\n";
			}
			
			// Turkish shows a change as "_from_ > _to_" with no string resources.
			return "* *" +  what + " *: _" + from + "_ > _" + to + "_" + "\n";
		}else{
			if (to == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_deleted) + " (-_" + from + "_-)" + "\n";
			}
			if (from == null) {
				return "* *" + what + " *" + context.getString(R.string.text_journal_set_to_1) + " _" + to + "_\n";
			}
			// Default form, e.g. what "Status", from "New", to "Closed" gives "* *Status *", the
			// changed text, " _New_ ", the "to" label, then " _Closed_" and a newline.
			return "* *" + what + " *" + context.getString(R.string.text_journal_changed_1) + " _" + from + "_ " + context.getString(R.string.label_date_to) + " _" + to + "_\n";
		}
	}

	/**
	 * Reads property, old_value and new_value, then builds the description. Missing keys and JSON
	 * nulls stay null, which summaryText reads as set or deleted.
	 */
	public void setJSONObject(Site site, JSONObject obj, int projectId) {
		// The base class receives the JSON as text, before the fields below are read.
		super.setJSONObject(site, obj.toString());
		try {
			if (obj.has("property")) {
				setProperty(obj.getString("property"));
			}
			// isNull is true for a missing key and for JSON null alike, so in both cases the value
			// stays null.
			if (!obj.isNull("old_value")) {
				setOldValue(obj.getString("old_value"));
			}
			if (!obj.isNull("new_value")) {
				setNewValue(obj.getString("new_value"));
			}
			// Runs after the plain values are set and overwrites them, so parent issue ids read as
			// "#12" rather than "12".
			if ("parent_id".equals(getName())) {
				if (!obj.isNull("old_value")) {
					setOldValue("#" + obj.getString("old_value"));
				}
				if (!obj.isNull("new_value")) {
					setNewValue("#" + obj.getString("new_value"));
				}
			}
			parseDescription(projectId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
