/*
 * Keeps three SQLite tables (push messages, the app user and zones). Each read or write is one
 * method that opens the database, does its work and closes the helper in a finally block, so
 * nothing stays open between calls. Single-row reads go through firstRow, which turns the first
 * row into a JSONObject keyed by column name; the list and count reads return JSON text.
 * isPromotionZone also keeps the zone's cod in the instance, to be read back through
 * getZoneCodClicked on the same helper.
 */
package br.com.fendenor.mksac.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.fendenor.mksac.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLite storage: the push messages received, the user of the app and the zones
 * (promotion and Wi-Fi) loaded from the MK server. Callers make one helper per call, so each
 * call closes its database when done.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mksac.db";
	/**
	 * Raising the version runs onUpgrade, which drops all three tables together with their data.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NOTIFICACAO = "notificacao";
	private static final String TABLE_USUARIO = "usuario";
	private static final String TABLE_ZONA = "zona";

	/**
	 * The order must match the row array in insertZone, which pairs values with columns by index;
	 * dadosAutoLoginZone returns these same columns.
	 */
	private static final String[] ZONA_COLUMNS = { "ID", "link_anuncio", "msg_anuncio", "auto_login", "ssid",
			"cod", "token_hotspot", "dns_hotspot", "site_inicial" };

	private String zoneCodClicked;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NOTIFICACAO
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, mensagem TEXT, data_hora INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_USUARIO + " (identificador INTEGER PRIMARY KEY, login_usuario TEXT,"
				+ " senha_usuario TEXT, token_usuario TEXT, telefone TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_ZONA + " (ID TEXT PRIMARY KEY, link_anuncio TEXT, msg_anuncio TEXT,"
				+ " auto_login TEXT, ssid TEXT, cod TEXT, token_hotspot TEXT, dns_hotspot TEXT, site_inicial TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICACAO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USUARIO);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZONA);
		onCreate(db);
	}

	public void insertNotification(String mensagem) {
		ContentValues values = new ContentValues();
		values.put("mensagem", mensagem);
		// Stored as milliseconds since the epoch.
		values.put("data_hora", System.currentTimeMillis());
		try {
			getWritableDatabase().insert(TABLE_NOTIFICACAO, null, values);
		} finally {
			close();
		}
	}

	/**
	 * Returns text such as {"total": 5}; COUNT(*) always yields one row, so an empty table gives
	 * total 0 rather than an empty cursor.
	 */
	public String countNotifications() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_NOTIFICACAO, null);
		try {
			c.moveToFirst();
			return "{\"total\": " + c.getInt(0) + "}";
		} finally {
			c.close();
			close();
		}
	}

	/** All stored messages, newest first, as a JSON array text. */
	public String getNotifications() throws JSONException {
		JSONArray lista = new JSONArray();
		Cursor c = getReadableDatabase().query(TABLE_NOTIFICACAO, new String[] { "id", "mensagem", "data_hora" },
				null, null, null, null, "id DESC");
		try {
			while (c.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("id", c.getInt(0));
				item.put("mensagem", c.getString(1));
				item.put("data_hora", c.getLong(2));
				lista.put(item);
			}
		} finally {
			c.close();
			close();
		}
		return lista.toString();
	}

	public void removeUsuario() {
		try {
			getWritableDatabase().delete(TABLE_USUARIO, null, null);
		} finally {
			close();
		}
	}

	/**
	 * identificador is the primary key, so a second row with the same identificador is not
	 * inserted.
	 */
	public void insertUsuario(int identificador, String login_usuario, String senha_usuario, String token_usuario,
			String telefone) {
		ContentValues values = new ContentValues();
		values.put("identificador", identificador);
		values.put("login_usuario", login_usuario);
		values.put("senha_usuario", senha_usuario);
		values.put("token_usuario", token_usuario);
		values.put("telefone", telefone);
		try {
			getWritableDatabase().insert(TABLE_USUARIO, null, values);
		} finally {
			close();
		}
	}

	/** The stored user, or an empty object when there is none. */
	public JSONObject getUsuario() throws JSONException {
		return firstRow(getReadableDatabase().query(TABLE_USUARIO,
				new String[] { "login_usuario", "senha_usuario", "token_usuario", "telefone" },
				null, null, null, null, null));
	}

	public void removeAllZone() {
		try {
			getWritableDatabase().delete(TABLE_ZONA, null, null);
		} finally {
			close();
		}
	}

	public void insertZone(String ID, String link_anuncio, String msg_anuncio, String auto_login, String ssid,
			String cod, String token_hotspot, String dns_hotspot, String site_inicial) {
		String[] row = { ID, link_anuncio, msg_anuncio, auto_login, ssid, cod, token_hotspot, dns_hotspot,
				site_inicial };
		ContentValues values = new ContentValues();
		for (int i = 0; i < ZONA_COLUMNS.length; i++) {
			values.put(ZONA_COLUMNS[i], row[i]);
		}
		try {
			// replace deletes any row with the same ID before inserting, so loading a zone again
			// overwrites it instead of failing.
			getWritableDatabase().replace(TABLE_ZONA, null, values);
		} finally {
			close();
		}
	}

	/** The zone's row, or an empty object when the zone is unknown. */
	public JSONObject dadosAutoLoginZone(String ID) throws JSONException {
		return firstRow(getReadableDatabase().query(TABLE_ZONA, ZONA_COLUMNS, "ID = ?", new String[] { ID },
				null, null, null));
	}

	/** Whether the zone carries an ad link; its cod is kept for getZoneCodClicked(). */
	public boolean isPromotionZone(String ID) {
		Cursor c = getReadableDatabase().query(TABLE_ZONA, new String[] { "link_anuncio", "cod" }, "ID = ?",
				new String[] { ID }, null, null, null);
		try {
			// No matching row clears the kept cod, so getZoneCodClicked cannot return a previous
			// zone's value.
			if (!c.moveToFirst()) {
				zoneCodClicked = null;
				return false;
			}
			zoneCodClicked = c.getString(1);
			// A null or empty link_anuncio counts as not a promotion.
			return !StringUtils.isEmpty(c.getString(0));
		} finally {
			c.close();
			close();
		}
	}

	public String getZoneCodClicked() {
		return zoneCodClicked;
	}

	/**
	 * Closes both the cursor and the helper; with no row, the returned object stays empty.
	 */
	private JSONObject firstRow(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		try {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Every value is read as text, and a NULL column makes put remove the key, so
					// a missing key means a NULL column.
					row.put(c.getColumnName(i), c.getString(i));
				}
			}
		} finally {
			c.close();
			close();
		}
		return row;
	}
}
