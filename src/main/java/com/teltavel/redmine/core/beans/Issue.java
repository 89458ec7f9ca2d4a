/*
 * Parses one issue JSON into fields and child lists in a single constructor pass, after BaseObject
 * has taken the id and name. It both reads and writes the shared Site: the project is looked up
 * there and may get its name filled in, and custom fields the site lacks are added to it. Child
 * issues are parsed recursively with the same site, and each journal receives the issue's project
 * id. One try block covers all keys, so an error part-way leaves later fields at their defaults
 * while earlier ones stay set.
 */
package com.teltavel.redmine.core.beans;

import android.text.TextUtils;

import com.teltavel.redmine.beans.SettingBean;
import com.teltavel.redmine.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One issue from issues.json or from /issues/{id}.json with its includes. Lists stay empty when
 * their key is absent, and ids stay -1.
 */
public class Issue extends BaseObject {
	/** The edit form loaded for this issue by the list screens. */
	public ArrayList<SettingBean> settingBeans = new ArrayList<SettingBean>();

	/**
	 * Stays -1 when the JSON has no project object; it is also the project id handed to each
	 * Journal.
	 */
	private int projectId = -1;
	/**
	 * The object returned by site.findProject, so the name set below lands on that object.
	 */
	private Project project;
	private Tracker tracker;
	private IssueStatus status;
	private Priority priority;
	private User author;
	private User assignedTo;
	private IssueCategory category;
	private RedmineVersion fixedVersion;
	/**
	 * -1 when the issue has no parent.
	 */
	private int parentId = -1;
	private String subject;
	/**
	 * Starts as "" and stays so when description is missing or null, whereas subject stays null
	 * when absent.
	 */
	private String description = "";
	private Date startDate;
	private Date dueDate;
	/**
	 * 0 when done_ratio is absent.
	 */
	private int doneRatio;
	/**
	 * Kept as the raw JSON text, e.g. 2.5 reads as "2.5"; null when the key is missing or null.
	 */
	private String estimatedHours;
	private String spentHour;
	private Date createdOn;
	private Date updatedOn;
	private boolean closed;
	private ArrayList<CustomField> customFields = new ArrayList<CustomField>();
	private ArrayList<Journal> journals = new ArrayList<Journal>();
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ArrayList<Issue> children = new ArrayList<Issue>();
	private ArrayList<IssueRelation> relations = new ArrayList<IssueRelation>();
	private ArrayList<User> watchers = new ArrayList<User>();
	private ArrayList<ChangeSet> changeSets = new ArrayList<ChangeSet>();

	/**
	 * site must be non-null whenever the JSON has a project, custom fields or journals, since each
	 * of these calls into it.
	 */
	public Issue(Site site, String json) {
		super.setJSONObject(site, json);
		try {
			JSONObject o = new JSONObject(json);
			JSONObject p = o.optJSONObject("project");
			if (p != null) {
				// getInt throws when the project object has no id, which ends parsing for every
				// later field.
				projectId = p.getInt("id");
				project = site.findProject(projectId);
				// findProject gives an id-only project while the project list is not loaded.
				if (TextUtils.isEmpty(project.getName()) && p.has("name")) {
					project.setName(p.getString("name"));
				}
			}
			JSONObject t = o.optJSONObject("tracker");
			if (t != null) {
				tracker = new Tracker(t.getInt("id"), t.getString("name"));
			}
			JSONObject s = o.optJSONObject("status");
			if (s != null) {
				status = new IssueStatus(s.getInt("id"), s.getString("name"));
			}
			// Redmine keeps closed_on when an issue is reopened, so the status flag decides where
			// the server sends it; closed_on is only the fallback for servers without it.
			closed = s != null && s.has("is_closed") ? s.getBoolean("is_closed") : !o.isNull("closed_on");
			JSONObject pr = o.optJSONObject("priority");
			if (pr != null) {
				priority = new Priority(pr.getInt("id"), pr.getString("name"));
			}
			JSONObject a = o.optJSONObject("author");
			if (a != null) {
				author = new User(a.getInt("id"), a.getString("name"));
			}
			JSONObject aT = o.optJSONObject("assigned_to");
			if (aT != null) {
				assignedTo = new User(aT.getInt("id"), aT.getString("name"));
			}
			JSONObject c = o.optJSONObject("category");
			if (c != null) {
				category = new IssueCategory(c.getInt("id"), c.getString("name"));
			}
			// Parsed as a full RedmineVersion on the same site, so its status, due date and
			// description come along when the nested JSON has them.
			if (o.has("fixed_version")) {
				fixedVersion = new RedmineVersion(site, o.getJSONObject("fixed_version").toString());
			}
			if (o.has("parent")) {
				parentId = o.getJSONObject("parent").getInt("id");
			}
			if (o.has("subject")) {
				subject = o.getString("subject");
			}
			// isNull is true both for a missing key and for JSON null; getString on JSON null
			// would return the text "null".
			if (!o.isNull("description")) {
				description = o.getString("description");
			}
			if (o.has("done_ratio")) {
				doneRatio = o.getInt("done_ratio");
			}
			if (!o.isNull("estimated_hours")) {
				estimatedHours = o.getString("estimated_hours");
			}
			if (!o.isNull("spent_hours")) {
				spentHour = o.getString("spent_hours");
			}

			// Dates are UTC: list adapters format them back in UTC.
			SimpleDateFormat dateFormat = DateUtil.getSimpleForamtOnlyDate();
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (!o.isNull("start_date")) {
				startDate = dateFormat.parse(o.getString("start_date"));
			}
			if (!o.isNull("due_date")) {
				dueDate = dateFormat.parse(o.getString("due_date"));
			}
			// Timestamps use the format with time, also in UTC, e.g. 2014-01-27T10:20:30Z.
			SimpleDateFormat format = DateUtil.getSimpleForamt();
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (o.has("created_on")) {
				createdOn = format.parse(o.getString("created_on"));
			}
			if (o.has("updated_on")) {
				updatedOn = format.parse(o.getString("updated_on"));
			}

			// Fields the site does not know yet are registered, so journal details can name them.
			if (o.has("custom_fields")) {
				JSONArray array = o.getJSONArray("custom_fields");
				// Sent to the site in one batch after the loop, so an id repeated within this
				// array is collected twice, because the site is only updated afterwards.
				ArrayList<CustomField> unknown = new ArrayList<CustomField>();
				for (int i = 0; i < array.length(); i++) {
					CustomField field = new CustomField(site, array.getJSONObject(i).toString());
					customFields.add(field);
					if (site.findCustomField(field.getId()) == null) {
						unknown.add(field);
					}
				}
				site.addCustomFields(unknown);
			}
			if (o.has("journals")) {
				JSONArray array = o.getJSONArray("journals");
				for (int i = 0; i < array.length(); i++) {
					// projectId must already be parsed here; it is -1 when the issue came without
					// a project.
					Journal journal = new Journal(site.getContext(), projectId);
					journal.setJSONObject(site, array.getJSONObject(i).toString());
					journals.add(journal);
				}
			}
			if (o.has("attachments")) {
				JSONArray array = o.getJSONArray("attachments");
				for (int i = 0; i < array.length(); i++) {
					attachments.add(new Attachment(site, array.getJSONObject(i).toString()));
				}
			}
			if (o.has("children")) {
				JSONArray array = o.getJSONArray("children");
				for (int i = 0; i < array.length(); i++) {
					// Recursive: each child is a full Issue on the same site, so its own custom
					// fields also reach the site.
					children.add(new Issue(site, array.getJSONObject(i).toString()));
				}
			}
			if (o.has("relations")) {
				JSONArray array = o.getJSONArray("relations");
				for (int i = 0; i < array.length(); i++) {
					relations.add(new IssueRelation(site, array.getJSONObject(i).toString()));
				}
			}
			if (o.has("watchers")) {
				JSONArray array = o.getJSONArray("watchers");
				for (int i = 0; i < array.length(); i++) {
					// Watchers are kept as bare id and name pairs.
					watchers.add(new User(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("name")));
				}
			}
			if (o.has("changesets")) {
				JSONArray array = o.getJSONArray("changesets");
				for (int i = 0; i < array.length(); i++) {
					changeSets.add(new ChangeSet(site, array.getJSONObject(i).toString()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getProjectId() {
		return projectId;
	}

	public Project getProject() {
		return project;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public IssueStatus getStatus() {
		return status;
	}

	public Priority getPriority() {
		return priority;
	}

	public User getAuthor() {
		return author;
	}

	public User getAssignedTo() {
		return assignedTo;
	}

	/**
	 * "" when nobody is assigned.
	 */
	public String getAssigneeName() {
		return assignedTo == null ? "" : assignedTo.getName();
	}

	public IssueCategory getCategory() {
		return category;
	}

	public RedmineVersion getFixedVersion() {
		return fixedVersion;
	}

	public int getParentId() {
		return parentId;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public int getDoneRatio() {
		return doneRatio;
	}

	public String getEstimatedHours() {
		return estimatedHours;
	}

	public String getSpentHour() {
		return spentHour;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public boolean isClosed() {
		return closed;
	}

	public ArrayList<CustomField> getCustomFields() {
		return customFields;
	}

	public ArrayList<Journal> getJournals() {
		return journals;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public ArrayList<Issue> getChildren() {
		return children;
	}

	public ArrayList<IssueRelation> getRelations() {
		return relations;
	}

	public ArrayList<User> getWatchers() {
		return watchers;
	}

	/**
	 * Returns the changeSets list itself, so changes made by callers show up in this issue.
	 */
	public ArrayList<ChangeSet> getChangeSet() {
		return changeSets;
	}
}
