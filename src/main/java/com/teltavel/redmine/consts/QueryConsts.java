/*
 * Maps issue-filter keys to what the filter screen shows and how it takes input. getTitleByKey and
 * getOperatorByKey turn a filter key or an operator key into a display string from Android string
 * resources. Each builds its static lookup table once, on first call, and reuses it afterwards.
 * getOperatorTypeByKey picks one of the TYPE_ constants for an operator. For the operators =, >=,
 * <= and >< that choice also depends on the filter key, which is tested against the private
 * spinnerKeys, dateKeys and lessEqualKeyEditString arrays. The three methods do not depend on one
 * another, so no call order is needed.
 */
package com.teltavel.redmine.consts;

import android.content.Context;

import com.teltavel.redmine.R;

import java.util.HashMap;

/**
 * <p>
 * フィルタ定義関連の定数クラス
 * </p>
 */
public class QueryConsts {
	/** 入力種別：EditText */
	public static final int TYPE_EDIT = 0;
	/** 入力種別：双方向EditText */
	public static final int TYPE_DOUBLE_EDIT = 1;

	/** 入力種別：Spinner */
	public static final int TYPE_MULTI_SELECT = 2;
	/** 入力種別：日付 */
	public static final int TYPE_DATE = 3;
	/** 入力種別：双方向日付 */
	public static final int TYPE_DOUBLE_DATE = 4;
	/** 入力種別：なし */
	public static final int TYPE_NONE = 5;

	// Spinner Key のリスト
	private static final String [] spinnerKeys = { "status_id", "tracker_id", "priority_id", "author_id", "assigned_to_id", "member_of_group", "assigned_to_role",
			"fixed_version_id", "category_id", "watcher_id" };
	// 日付 Key のリスト
	private static final String [] dateKeys = { "created_on", "updated_on", "closed_on", "start_date", "due_date" };
	// 双方向Edit Key のリスト
	private static final String [] lessEqualKeyEditString = { "estimated_hours", "done_ratio" };

	// フィルタ名の対応表
	private static HashMap<String, String> filterTitleMap;
	// 演算子の表示文字列の対応表
	private static HashMap<String, String> filterOperatorMap;
	// 演算子の入力種別の対応表
	private static HashMap<String, Integer> filterOperatorTypeMap;

	/**
	 * キーからフィルタ名の表示文字列を取得する
	 * @param context
	 * @param key
	 * @return　フィルタ名の文字列
	 */
	public static String getTitleByKey(Context context, String key) {
		// Null means the table has not been built yet. It is filled once, with strings resolved
		// through the Context of the first caller, and later calls skip this block whatever
		// Context they pass, so a later language change is not picked up here.
		if (filterTitleMap==null) {

			filterTitleMap = new HashMap<String, String>();

			// group_by and c[] are the grouping and column entries; every key after them is a
			// filter key, and closed_on reuses the closed-issues label rather than a field label
			// of its own.
			filterTitleMap.put("group_by", context
					.getString(R.string.field_group_by));
			// columns
			filterTitleMap.put("c[]", context
					.getString(R.string.field_column_names));
			// filter
			filterTitleMap.put("status_id", context
					.getString(R.string.field_status));
			filterTitleMap.put("tracker_id", context
					.getString(R.string.field_tracker));
			filterTitleMap.put("priority_id", context
					.getString(R.string.field_priority));
			filterTitleMap.put("author_id", context
					.getString(R.string.field_author));
			filterTitleMap.put("assigned_to_id", context
					.getString(R.string.field_assigned_to));
			filterTitleMap.put("member_of_group", context
					.getString(R.string.field_member_of_group));
			filterTitleMap.put("assigned_to_role", context
					.getString(R.string.field_assigned_to_role));
			filterTitleMap.put("fixed_version_id", context
					.getString(R.string.field_fixed_version));
			filterTitleMap.put("category_id", context
					.getString(R.string.field_category));
			filterTitleMap.put("subject", context
					.getString(R.string.field_subject));
			filterTitleMap.put("created_on", context
					.getString(R.string.field_created_on));
			filterTitleMap.put("updated_on", context
					.getString(R.string.field_updated_on));
			filterTitleMap.put("closed_on", context
					.getString(R.string.label_closed_issues));
			filterTitleMap.put("start_date", context
					.getString(R.string.field_start_date));
			filterTitleMap.put("due_date", context
					.getString(R.string.field_due_date));
			filterTitleMap.put("estimated_hours", context
					.getString(R.string.field_estimated_hours));
			filterTitleMap.put("done_ratio", context
					.getString(R.string.field_done_ratio));
			filterTitleMap.put("watcher_id", context
					.getString(R.string.field_watcher));
			// Relation keys such as relates, blocks or copied_from get the relation labels, so the
			// same lookup also serves relation filters.
			filterTitleMap.put("relates", context
					.getString(R.string.label_relates_to));
			filterTitleMap.put("duplicates", context
					.getString(R.string.label_duplicates));
			filterTitleMap.put("duplicated", context
					.getString(R.string.label_duplicated_by));
			filterTitleMap.put("blocks", context
					.getString(R.string.label_blocks));
			filterTitleMap.put("blocked", context
					.getString(R.string.label_blocked_by));
			filterTitleMap.put("precedes", context
					.getString(R.string.label_precedes));
			filterTitleMap.put("follows", context
					.getString(R.string.label_follows));
			filterTitleMap.put("copied_to", context
					.getString(R.string.label_copied_to));
			filterTitleMap.put("copied_from", context
					.getString(R.string.label_copied_from));
		}

		// A key not put above, such as a cf_ key, is its own title (a null title breaks the add dialog).
		return filterTitleMap.containsKey(key) ? filterTitleMap.get(key) : key;
	}

	/**
	 * 演算子キーから表示文字列を取得する
	 * @param context
	 * @param key
	 * @return　演算子文字列
	 */
	public static String getOperatorByKey(Context context, String key) {
		// Built lazily like the title table: the first caller's Context resolves every string, and
		// the table then stays in this static field.
		if (filterOperatorMap==null) {
			filterOperatorMap = new HashMap<String, String>();

			// Symbol keys are query operators. By the labels they are given, o and c take no
			// value, the t- and t+ families count days into the past or the future, and the p
			// forms are project scoped.
			filterOperatorMap.put("o", context
					.getString(R.string.label_open_issues));
			filterOperatorMap.put("c", context
					.getString(R.string.label_closed_issues));
			filterOperatorMap.put("=", context
					.getString(R.string.label_equals));
			filterOperatorMap.put("~", context
					.getString(R.string.label_contains));
			filterOperatorMap.put("!~", context
					.getString(R.string.label_not_contains));

			filterOperatorMap.put("!", context
					.getString(R.string.label_not_equals));
			filterOperatorMap.put("!*", context
					.getString(R.string.label_none));

			filterOperatorMap.put("*", context
					.getString(R.string.term_all));

			filterOperatorMap.put(">=", context
					.getString(R.string.label_greater_or_equal));

			filterOperatorMap.put("<=", context
					.getString(R.string.label_less_or_equal));

			filterOperatorMap.put("><", context
					.getString(R.string.label_between));

			filterOperatorMap.put(">t-", context
					.getString(R.string.label_less_than_ago));

			filterOperatorMap.put("<t-", context
					.getString(R.string.label_more_than_ago));
			filterOperatorMap.put("><t-", context
					.getString(R.string.label_in_the_past_days));

			filterOperatorMap.put("t-", context
					.getString(R.string.label_ago));
			filterOperatorMap.put("t", context
					.getString(R.string.label_today));
			filterOperatorMap.put("ld", context
					.getString(R.string.label_yesterday));
			filterOperatorMap.put("w", context
					.getString(R.string.label_this_week));
			filterOperatorMap.put("lw", context
					.getString(R.string.label_last_week));
			filterOperatorMap.put("l2w", context
					.getString(R.string.label_last_two_weeks));
			filterOperatorMap.put("m", context
					.getString(R.string.label_this_month));
			filterOperatorMap.put("lm", context
					.getString(R.string.label_last_month));
			filterOperatorMap.put("y", context
					.getString(R.string.label_this_year));
			filterOperatorMap.put("=p", context.getString(R.string.label_any_issues_in_project));

			filterOperatorMap.put("=!p", context
					.getString(R.string.label_any_issues_not_in_project));
			filterOperatorMap.put("!p", context
					.getString(R.string.label_no_issues_in_project));

			filterOperatorMap.put("<t+", context
					.getString(R.string.label_in_less_than));

			filterOperatorMap.put(">t+", context
					.getString(R.string.label_in_more_than));

			filterOperatorMap.put("><t+", context
					.getString(R.string.label_in_the_next_days));

			filterOperatorMap.put("t+", context
					.getString(R.string.label_in));


			// From here on the keys are field names without the _id suffix (project, tracker,
			// status and so on), so a field name passed in also gets a display string.
			filterOperatorMap.put("project", context
					.getString(R.string.label_project));
			filterOperatorMap.put("tracker", context
					.getString(R.string.field_tracker));
			filterOperatorMap.put("status", context
					.getString(R.string.field_status));
			filterOperatorMap.put("priority", context
					.getString(R.string.field_priority));
			filterOperatorMap.put("author", context
					.getString(R.string.field_author));
			filterOperatorMap.put("assigned_to", context
					.getString(R.string.field_assigned_to));
			filterOperatorMap.put("category", context
					.getString(R.string.field_category));
			filterOperatorMap.put("fixed_version", context
					.getString(R.string.field_fixed_version));
			filterOperatorMap.put("done_ratio", context
					.getString(R.string.field_done_ratio));
			filterOperatorMap.put("parent", context
					.getString(R.string.field_parent_issue));
			filterOperatorMap.put("subject", context
					.getString(R.string.field_subject));
			filterOperatorMap.put("updated_on", context
					.getString(R.string.field_updated_on));
			filterOperatorMap.put("start_date", context
					.getString(R.string.field_start_date));
			filterOperatorMap.put("due_date", context
					.getString(R.string.field_due_date));
			filterOperatorMap.put("estimated_hours", context
					.getString(R.string.field_estimated_hours));
			filterOperatorMap.put("spent_hours", context
					.getString(R.string.label_spent_time));
			filterOperatorMap.put("created_on", context
					.getString(R.string.field_created_on));
			filterOperatorMap.put("closed_on", context
					.getString(R.string.label_closed_issues));
			filterOperatorMap.put("relations", context
					.getString(R.string.field_issue_to));
		}

		// An unknown key, or null, yields null from HashMap.get, unlike getTitleByKey, which falls
		// back to the key itself; callers must handle a null label.
		return filterOperatorMap.get(key);
	}

	/**
	 * 演算子のキーから入力種別を取得する
	 * @param context
	 * @param fieldTitle フィルタ名
	 * @param key 演算子のキー
	 * @return 入力種別のキー
	 */
	public static Integer getOperatorTypeByKey(Context context, String fieldTitle, String key) {
		// Unlike the two tables above, this one is replaced by a new map on every call, because
		// the entries for =, >=, <= and >< depend on fieldTitle; the static field therefore holds
		// only the table from the last call.
		filterOperatorTypeMap	= new HashMap<String, Integer >();
		// isPass records whether an earlier key list matched, so a later list or the default is
		// tried only when none did. It is reset before each operator block.
		boolean isPass;

		// 特殊な処理
		// =はマルチセレクト、日付、EditTextにする
		// --start
		if ("=".equals(key)) {
			// Spinner Key のチェック
			isPass = false;
			// fieldTitle is compared with equals against raw filter keys, so it must be a key such
			// as status_id, not a display title. A null fieldTitle matches nothing and falls
			// through to the default.
			for(String filterKey:spinnerKeys) {
				if (filterKey.equals(fieldTitle)) {
					filterOperatorTypeMap.put("=", TYPE_MULTI_SELECT);
					isPass = true;
					break;
				}
			}
			// Example: key = with fieldTitle due_date misses spinnerKeys, hits dateKeys and maps =
			// to TYPE_DATE (3); with subject it misses both lists and gets TYPE_EDIT (0).
			if (!isPass) {
				// 日付 Key のチェック
				for(String filterKey:dateKeys) {
					if (filterKey.equals(fieldTitle)) {
						filterOperatorTypeMap.put("=", TYPE_DATE);
						isPass = true;
						break;
					}
				}
				if (!isPass) {
					// それ以外はEditText
					filterOperatorTypeMap.put("=", TYPE_EDIT);
				}
			}
		}

		// <=, => は日付/EditTextにする
		if (">=".equals(key)||"<=".equals(key)) {
			// Only estimated_hours and done_ratio get a single EditText here; any other field,
			// even one such as subject, is given TYPE_DATE.
			isPass = false;
			// 双方向EditText Key のチェック
			for(String filterKey:lessEqualKeyEditString) {
				if (filterKey.equals(fieldTitle)) {
					filterOperatorTypeMap.put(key, TYPE_EDIT);
					isPass = true;
					break;
				}
			}
			if (!isPass) {
				// それ以外は日付
				filterOperatorTypeMap.put(key, TYPE_DATE);
			}
		}

		// ><は双方向日付/双方向EditTextにする
		// --start
		if ("><".equals(key)) {
			// Example: >< with done_ratio gives TYPE_DOUBLE_EDIT (1), and with start_date gives
			// TYPE_DOUBLE_DATE (4).
			isPass = false;
			// 双方向EditText Key のチェック
			for(String filterKey:lessEqualKeyEditString) {
				if (filterKey.equals(fieldTitle)) {
					filterOperatorTypeMap.put(key, TYPE_DOUBLE_EDIT);
					isPass = true;
					break;
				}
			}
			if (!isPass) {
				// それ以外は双方向Date
				filterOperatorTypeMap.put(key, TYPE_DOUBLE_DATE);
			}
		}
		// --end

		// >t-
		filterOperatorTypeMap.put(">t-", TYPE_EDIT);
		// <t-
		filterOperatorTypeMap.put("<t-", TYPE_EDIT);
		// ><t-
		filterOperatorTypeMap.put("><t-", TYPE_EDIT);
		// t-
		filterOperatorTypeMap.put("t-", TYPE_EDIT);
		// <t+
		filterOperatorTypeMap.put("<t+", TYPE_EDIT);
		// >t+
		filterOperatorTypeMap.put(">t+", TYPE_EDIT);
		// ><t+
		filterOperatorTypeMap.put("><t+", TYPE_EDIT);
		// t+
		filterOperatorTypeMap.put("t+", TYPE_EDIT);
		// =p
		filterOperatorTypeMap.put("=p", TYPE_MULTI_SELECT);
		// =!p
		filterOperatorTypeMap.put("=!p", TYPE_MULTI_SELECT);
		// !p
		filterOperatorTypeMap.put("!p", TYPE_MULTI_SELECT);
		// !=
		filterOperatorTypeMap.put("!", TYPE_MULTI_SELECT);
		// ~
		filterOperatorTypeMap.put("~", TYPE_EDIT);
		// !~
		filterOperatorTypeMap.put("!~", TYPE_EDIT);

		// o
		filterOperatorTypeMap.put("o", TYPE_NONE);
		// c
		filterOperatorTypeMap.put("c", TYPE_NONE);
		// !*
		filterOperatorTypeMap.put("!*", TYPE_NONE);
		// *
		filterOperatorTypeMap.put("*", TYPE_NONE);
		// t
		filterOperatorTypeMap.put("t", TYPE_NONE);
		// ld
		filterOperatorTypeMap.put("ld", TYPE_NONE);
		// w
		filterOperatorTypeMap.put("w", TYPE_NONE);
		// lw
		filterOperatorTypeMap.put("lw", TYPE_NONE);
		// l2w
		filterOperatorTypeMap.put("l2w", TYPE_NONE);
		// m
		filterOperatorTypeMap.put("m", TYPE_NONE);
		// lm
		filterOperatorTypeMap.put("lm", TYPE_NONE);
		// y
		filterOperatorTypeMap.put("y", TYPE_NONE);

		// 入力値なし
		filterOperatorTypeMap.put("project", TYPE_NONE);
		// These field-name entries, like every fixed entry in this method, use keys other than =,
		// >=, <= and ><, so the field-dependent choices made above are never overwritten. The !
		// operator, by contrast, always maps to TYPE_MULTI_SELECT whatever the field.
		filterOperatorTypeMap.put("tracker", TYPE_NONE);
		filterOperatorTypeMap.put("status", TYPE_NONE);
		filterOperatorTypeMap.put("priority", TYPE_NONE);
		filterOperatorTypeMap.put("author", TYPE_NONE);
		filterOperatorTypeMap.put("assigned_to", TYPE_NONE);
		filterOperatorTypeMap.put("category", TYPE_NONE);
		filterOperatorTypeMap.put("fixed_version", TYPE_NONE);
		filterOperatorTypeMap.put("done_ratio", TYPE_NONE);
		filterOperatorTypeMap.put("parent", TYPE_NONE);
		filterOperatorTypeMap.put("subject", TYPE_NONE);
		filterOperatorTypeMap.put("updated_on", TYPE_NONE);
		filterOperatorTypeMap.put("start_date", TYPE_NONE);
		filterOperatorTypeMap.put("due_date", TYPE_NONE);
		filterOperatorTypeMap.put("estimated_hours", TYPE_NONE);
		filterOperatorTypeMap.put("spent_hours", TYPE_NONE);
		filterOperatorTypeMap.put("created_on", TYPE_NONE);
		filterOperatorTypeMap.put("closed_on", TYPE_NONE);
		filterOperatorTypeMap.put("relations", TYPE_NONE);

		// 取得できなかった場合は入力値なし
		if (filterOperatorTypeMap.get(key)==null) {
			// Reached for an operator this method does not list, or for a null key (HashMap
			// accepts a null lookup and returns null), so the result is TYPE_NONE (5) and never
			// null.
			return TYPE_NONE;
		} else {
			// The value is looked up a second time rather than kept from the test; it is non-null
			// here because nothing changes the map in between.
			return filterOperatorTypeMap.get(key);
		}
	}
}
