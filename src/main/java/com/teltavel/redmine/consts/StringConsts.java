/*
 * Gathers string constants shared across the app. These are permission-style names for issue,
 * note, wiki and watcher actions, a key for reporting that no network is connected, issue column
 * names, keys for query files and upload payloads, and two billing values. The column names carry
 * no _id suffix, unlike the filter keys in QueryConsts: for example, status here against status_id
 * there. COLUMN_CUSTOM_FIELD holds only the cf prefix of a custom-field column name.
 */
package com.teltavel.redmine.consts;

/**
 * <p>
 * 変数名、変数値を管理している
 * </p>
 */
public class StringConsts {

	/** Issue関連の取得、編集系 */
	/** Issueの表示 */
	public final static String ISSUE_VIEW = "view_issues";
	/** Issueの編集 */
	public final static String ISSUE_EDIT = "edit_issues";
	/** Issueの登録 */
	public final static String ISSUE_ADD = "add_issues";
	/** Noteの追加 */
	public final static String NOTE_ADD = "add_issue_notes";
	/** Wikiの表示 */
	public final static String WIKI_VIEW = "view_wiki_pages";

	/**
	 * These two names follow the same form as the issue entries above and cover adding and
	 * removing issue watchers.
	 */
	public final static String ADD_ISSUE_WATCHERS = "add_issue_watchers";
	public final static String DELETE_ISSUE_WATCHERS = "delete_issue_watchers";

	/** ネットワークに接続されていないアクションを送信するためのキー */
	public final static String ACTION_NETWORK_NOT_CONNTECTED = "action_network_not_connected";

	/** カラム名関連の定数 */
	/** カラム名：ステータス（status_id） */
	public final static String COLUMN_STATUS = "status";
	/** カラム名：優先度（priority_id） */
	public final static String COLUMN_PRIORITY = "priority";
	/** カラム名：担当者（assigned_to_id） */
	public final static String COLUMN_ASSIGNED_TO = "assigned_to";
	/** カラム名：プロジェクト（project_id） */
	public final static String COLUMN_PROJECT = "project";
	/** カラム名：ターゲットバージョン（fixed_version_id） */
	public final static String COLUMN_FIXED_VERSION = "fixed_version";
	/** カラム名：カテゴリー（category_id） */
	public final static String COLUMN_CATEGORY = "category";
	/** カラム名：トラッカー（tracker_id） */
	public final static String COLUMN_TRACKER = "tracker";
	/** カラム名：題名（subject） */
	public final static String COLUMN_SUBJECT = "subject";
	/** カラム名：更新日（updated_on） */
	public final static String COLUMN_UPDATED_TO = "updated_on";
	/** カラム名：期日（due_date） */
	public final static String COLUMN_DUE_DATE = "due_date";
	/** カラム名：進捗率（done_ratio） */
	public final static String COLUMN_DONE_RATION = "done_ratio";
	/** カラム名：作成者（author_id） */
	public final static String COLUMN_AUTHOR = "author";
	/** カラム名：カスタムフィールド（cf_x） */
	public final static String COLUMN_CUSTOM_FIELD = "cf";

	/** ファイル関連のキー */
	public final static String FILE_APP_QUERY = "app_query";
	/**
	 * FILE_UPLOAD and FILE_UPLOADS differ only by a trailing s, so pick the one that matches the
	 * exact key being read or written.
	 */
	public final static String FILE_ATOM_KEY = "atom_key";
	public final static String FILE_QUERY_INFO = "query_info";
	public final static String FILE_CONTENT = "content";
	public final static String FILE_CONTENT_TYPE = "content_type";
	public final static String FILE_FILENAME = "filename";
	public final static String FILE_TOKEN = "token";
	public final static String FILE_UPLOAD = "upload";
	public final static String FILE_UPLOADS = "uploads";

	/** Google Play のライセンスキー定数  */
	public final static String BILLING_LICENCE_KEY = "YOUR_BILLING_LICENCE_KEY";

	/** Google Play プロアイテムのアイテムID  */
	public final static String BILLING_PRO_ITEM_ID = "com.teltavel.redmine.pro";
}
