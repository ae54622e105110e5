/*
 * Stores stories and their photos in two SQLite tables through the shared SQLiteDbAdapter, and
 * rebuilds model objects from them on read. The single lazily created instance creates both tables
 * when it is constructed. Writes turn each model into ContentValues, and photo rows carry their
 * story's id in M_ID so a story's photo set can be replaced as a whole. Reads run a story query
 * through storyCursorParser, then load each story's photos with getPhotos and point every photo
 * back at its story. Photo rows are always removed before story rows, matching the photo table's
 * foreign key.
 */
package com.dorroria.couplete.persistent;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Story;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public class StoryDbAdapter {

	// Table names
	private static final String STORY_TABLE_NAME = "MOMENT";
	private static final String PHOTO_TABLE_NAME = "PHOTO";
	// Table keys - story table
	private static final String STORY_KEY_ID = "ID";
	private static final String STORY_KEY_OWNER = "OWNER";
	private static final String STORY_KEY_TITLE = "TITLE";
	private static final String STORY_KEY_TYPE = "TYPE";
	private static final String STORY_KEY_DESCRIPTION = "DESCRIPTION";
	private static final String STORY_KEY_THUMBNAIL = "THUMBNAIL";
	private static final String STORY_KEY_DATE = "DATE";
	private static final String STORY_KEY_TIMESTAMP = "TIMESTAMP";
	private static final String STORY_KEY_COMMENT_COUNT = "COMMENT_COUNT";
	// Table keys - photo table
	private static final String PHOTO_KEY_ID = "ID";
	/**
	 * Links a photo row to the ID of its story; together with the photo ID it forms the photo
	 * table's composite primary key.
	 */
	private static final String PHOTO_KEY_STORY_ID = "M_ID";
	private static final String PHOTO_KEY_IMAGE_URL = "IMAGE_URL";
	private static final String PHOTO_KEY_COMMENT_COUNT = "COMMENT_COUNT";

	/**
	 * Holds the one instance handed out by getInstance; it stays null until the first call.
	 */
	static StoryDbAdapter instance;
	private SQLiteDbAdapter dbAdapter;

   // story object parser
   private SQLiteDbAdapter.CursorParser<Story> storyCursorParser = new SQLiteDbAdapter.CursorParser<Story>() {
        @Override
        public Story parseObject(Cursor cursor) {
            Story story = new Story();
            // Columns are read by position, so this order must match the CREATE TABLE order (ID,
            // OWNER, TYPE, TITLE, DESCRIPTION, THUMBNAIL, DATE, TIMESTAMP, COMMENT_COUNT), because
            // every story query uses SELECT *.
            story.id = cursor.getString(0);
            story.owner = cursor.getString(1);
            story.type = cursor.getInt(2);
            story.title = cursor.getString(3);
            story.description = cursor.getString(4);
            story.thumb_url = cursor.getString(5);
            // DATE and TIMESTAMP hold epoch milliseconds written by getContentValue, so they are
            // turned back into DateTime here.
            story.date = new DateTime(cursor.getLong(6));
            story.posted_at = new DateTime(cursor.getLong(7));
            story.comment_count = cursor.getInt(8);

            return story;
        }
    };

    // photo object parser
    private SQLiteDbAdapter.CursorParser<Photo> photoCursorParser = new SQLiteDbAdapter.CursorParser<Photo>() {
        @Override
        public Photo parseObject(Cursor cursor) {
            Photo photo = new Photo();
            // Index 1 is M_ID and is skipped; the photo's story link is set by the story readers
            // after parsing.
            photo.id = cursor.getString(0);
            photo.url = cursor.getString(2);
            photo.comment_count = cursor.getInt(3);

            return photo;
        }
    };

 	public static StoryDbAdapter getInstance() {
		// The first call builds the instance, and that also creates the tables.
		if (instance == null)
			instance = new StoryDbAdapter();

		return instance;
	}

    private StoryDbAdapter() {
    	dbAdapter = SQLiteDbAdapter.getInstance();
        // Tables are created on construction; IF NOT EXISTS keeps this harmless when they already
        // exist.
        createTable();
    }

    public void createTable() {
        String storytableQuery = "CREATE TABLE IF NOT EXISTS "
                + STORY_TABLE_NAME + "(" + STORY_KEY_ID
                + " TEXT PRIMARY KEY NOT NULL," + STORY_KEY_OWNER + " TEXT,"
                + STORY_KEY_TYPE + " INTEGER," + STORY_KEY_TITLE + " TEXT,"
                + STORY_KEY_DESCRIPTION + " TEXT," + STORY_KEY_THUMBNAIL
                + " TEXT," + STORY_KEY_DATE + " INTEGER,"
                + STORY_KEY_TIMESTAMP + " INTEGER," + STORY_KEY_COMMENT_COUNT
                + " INTEGER)";
            
        String photoTablequery = "CREATE TABLE IF NOT EXISTS "
                + PHOTO_TABLE_NAME + "(" + PHOTO_KEY_ID + " TEXT NOT NULL,"
                + PHOTO_KEY_STORY_ID + " TEXT NOT NULL,"
                + PHOTO_KEY_IMAGE_URL + " TEXT," + PHOTO_KEY_COMMENT_COUNT + " INTEGER,"
                + String.format("PRIMARY KEY(%s, %s),", PHOTO_KEY_ID, PHOTO_KEY_STORY_ID)
                + String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", PHOTO_KEY_STORY_ID, STORY_TABLE_NAME, STORY_KEY_ID) + ")";

        // The story table is created first because the photo table's foreign key refers to it.
        dbAdapter.executeQuery(storytableQuery);
        dbAdapter.executeQuery(photoTablequery);
    }

    public void clearTable() {
    	// Photos are cleared before stories, so no photo row is left pointing at a removed story.
    	dbAdapter.deleteAllRecords(PHOTO_TABLE_NAME);
    	dbAdapter.deleteAllRecords(STORY_TABLE_NAME);
    }

	public int getStoryCount() {
		int count = 0;
		try {
			// queryNumEntries returns a long, cast to int here; any failure is swallowed and the
			// count stays 0.
			count = (int)DatabaseUtils.queryNumEntries(dbAdapter.getReadableDatabase(), STORY_TABLE_NAME);
		} catch (Exception ex) {}
		return count;
	}

    public void insertStory(Story s) {
        ContentValues value = getContentValue(s);
        Collection<ContentValues> valueCollection = getPhotoContentValues(s);
        // insert to db
        dbAdapter.insertRecord(STORY_TABLE_NAME, value);
        // All existing photo rows for this story are removed before the new ones go in, so the
        // stored set matches s.photos exactly; a null photos list leaves the story with no photos.
        dbAdapter.deleteRecords(PHOTO_TABLE_NAME, PHOTO_KEY_STORY_ID, new String[] { s.id });
        dbAdapter.insertRecords(PHOTO_TABLE_NAME, valueCollection);
    }

    public void updateStory(Story s) {
    	// Only the story row is written; its photo rows are left as they are.
    	dbAdapter.updateRecord(STORY_TABLE_NAME, STORY_KEY_ID, getContentValue(s));
    }

    public void updatePhoto(Photo p) {
    	// Passing a null parent leaves M_ID out of the values, so the photo keeps its current
    	// story link.
    	dbAdapter.updateRecord(PHOTO_TABLE_NAME, PHOTO_KEY_ID, getContentValue(p, null));
    }

    public void insertStories(Collection<Story> stories) {
    	for (Story story : stories) {
    		insertStory(story);
    	}
    }

    public Story getStory(String storyId) {
        // The id is escaped as a SQL literal; String.valueOf turns a null id into the text "null",
        // which is what gets matched.
        String query = String.format("SELECT * FROM %s WHERE (%s = %s)", STORY_TABLE_NAME, STORY_KEY_ID, DatabaseUtils.sqlEscapeString(String.valueOf(storyId)));
        Story story = (Story) dbAdapter.getRecord(query, this.storyCursorParser);
        if (story != null) {
            story.photos = getPhotos(storyId);
            for (Photo photo : story.photos) {
                photo.story = story;
            }
        }
        return story;
    }

    public List<Story> getStories() {
        // Newest first, by the story's DATE value.
        String query = String.format("SELECT * FROM %s ORDER BY %s DESC", STORY_TABLE_NAME, STORY_KEY_DATE);
        List<Story> storyList = (List<Story>) dbAdapter.getRecords(query, this.storyCursorParser);
        for (Story story : storyList) {
            story.photos = getPhotos(story.id);
            for (Photo photo : story.photos) {
                photo.story = story;
            }
        }
        return storyList;
    }

    public Story getLastStory() {
    	// Ascending order with LIMIT 1 returns the story with the smallest DATE, which is the last
    	// one in getStories order.
    	String query = String.format("SELECT * FROM %s ORDER BY %s ASC LIMIT 1", STORY_TABLE_NAME, STORY_KEY_DATE);
    	Story story = (Story) dbAdapter.getRecord(query, this.storyCursorParser);
		if (story != null) {
			story.photos = getPhotos(story.id);
			for (Photo photo : story.photos) {
				photo.story = story;
			}
		}
    	return  story;
    }

    public List<Story> getStories(String fromId, int limitCount) {
        // Zero means no anchor: if fromId is null, not found, or the lookup fails, the value stays
        // 0 and the query below has no WHERE clause.
        Long lastStoryDate = 0L;

        if (fromId != null) {
            String query = String.format("SELECT %s FROM %s WHERE (%s = ?)", STORY_KEY_DATE, STORY_TABLE_NAME, STORY_KEY_ID);

            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbAdapter.getReadableDatabase();
                cursor = db.rawQuery(query, new String[] { fromId });

                if (cursor.moveToFirst()) {
                    lastStoryDate = cursor.getLong(0);
                }
            } catch (Exception ex) {
            } finally {
                // The cursor and the database are closed here. Any exception falls through with
                // lastStoryDate still 0.
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }

        // Example: if the fromId story has DATE 1000 and limitCount is 20, this builds "SELECT *
        // FROM MOMENT  WHERE (DATE <= 1000) ORDER BY DATE DESC  LIMIT 20". Because of <=, the
        // anchor story itself and any stories with the same date come back again. A story whose
        // DATE is exactly 0 cannot act as an anchor.
        String query = String.format("SELECT * FROM %s %s ORDER BY %s DESC ", STORY_TABLE_NAME, (lastStoryDate != 0 ? " WHERE (DATE <= " + lastStoryDate + ")" : ""), STORY_KEY_DATE);
        // A limitCount of zero or less adds no LIMIT, so every matching story is returned.
        if (limitCount > 0) query += " LIMIT " + limitCount;

        List<Story> storyList = (List<Story>) dbAdapter.getRecords(query, this.storyCursorParser);
        for (Story story : storyList) {
            story.photos = getPhotos(story.id);
            for (Photo photo : story.photos) {
                photo.story = story;
            }
        }
        return storyList;
    }

    public List<Photo> getPhotos(String momentId) {
    	// Escaped the same way as in getStory, so a null id is matched as the text "null".
    	String query = String.format("SELECT * FROM %s WHERE (%s = %s)", PHOTO_TABLE_NAME, PHOTO_KEY_STORY_ID, DatabaseUtils.sqlEscapeString(String.valueOf(momentId)));
        List<Photo> photoList = (List<Photo>) dbAdapter.getRecords(query, this.photoCursorParser);
        return photoList;
    }

    public void deleteStory(Story s) {
    	deleteStory(s.id);
    }

    /**
     * Photos are deleted before the story so that no photo row is left referring to a missing
     * story.
     */
    public void deleteStory(String s) {
    	String[] ids = new String[] {s};
    	// delete all photos that belong to this story
    	dbAdapter.deleteRecords(PHOTO_TABLE_NAME, PHOTO_KEY_STORY_ID, ids);
    	// delete the story
    	dbAdapter.deleteRecords(STORY_TABLE_NAME, STORY_KEY_ID, ids);
    }

    public void deleteStories(Collection<Story> stories) {
    	for (Story story : stories) {
    		deleteStory(story);
    	}
    }

    public void deletePhoto(Photo p) {
    	String[] ids = new String[] {p.id};
        // Matches on photo ID alone, so rows with this ID under every story are removed.
        dbAdapter.deleteRecords(PHOTO_TABLE_NAME, PHOTO_KEY_ID, ids);
    }

    public void deletePhotos(Collection<Photo> photos) {
    	Collection<String> idCollection = new ArrayList<String>();
    	for (Photo photo : photos) {
    		idCollection.add(photo.id);
    	}

    	// Ids are gathered so that all the photos are removed in one deleteRecords call.
    	String[] ids = idCollection.toArray(new String[0]);
    	dbAdapter.deleteRecords(PHOTO_TABLE_NAME, PHOTO_KEY_ID, ids);
    }

    private ContentValues getContentValue(Story story) {
        ContentValues value = new ContentValues();

        value.put(STORY_KEY_ID, story.id);
        value.put(STORY_KEY_OWNER, story.owner);
        value.put(STORY_KEY_TITLE, story.title);
        value.put(STORY_KEY_TYPE, story.type);
        value.put(STORY_KEY_DESCRIPTION, story.description);
        value.put(STORY_KEY_THUMBNAIL, story.thumb_url);
        // Both date and posted_at must be set, since they are dereferenced here; they are stored
        // as epoch milliseconds.
        value.put(STORY_KEY_DATE, story.date.toDate().getTime());
        value.put(STORY_KEY_TIMESTAMP, story.posted_at.toDate().getTime());
        // When the comments are loaded, their current size is stored; otherwise the earlier
        // comment_count is kept.
        value.put(STORY_KEY_COMMENT_COUNT, (story.comments != null ? story.comments.size() : story.comment_count));

        return value;
    }

    private ContentValues getContentValue(Photo photo, String parentId) {
        ContentValues value = new ContentValues();
        value.put(PHOTO_KEY_ID, photo.id);
        // A null parentId leaves M_ID out, which updatePhoto uses so the story link is not
        // changed.
        if (parentId != null) value.put(PHOTO_KEY_STORY_ID, parentId);
        value.put(PHOTO_KEY_IMAGE_URL, photo.url);
        value.put(PHOTO_KEY_COMMENT_COUNT, (photo.comments != null ? photo.comments.size() : photo.comment_count));

        return value;
    }

    private Collection<ContentValues> getPhotoContentValues(Story story) {
        Collection<ContentValues> photoContentValueCollection = new ArrayList<ContentValues>();

        // A story with a null photos list gives an empty collection, so insertStory then stores no
        // photos for it.
        if (story.photos != null) {
            for (Photo photo : story.photos) {
                ContentValues photoContent = getContentValue(photo, story.id);
                photoContentValueCollection.add(photoContent);
            }
        }
        return photoContentValueCollection;
    }
}
