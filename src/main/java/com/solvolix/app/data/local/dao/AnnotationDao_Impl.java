/*
 * Implements annotation storage on a Room database. Insert and both deletes are suspending calls
 * that CoroutinesRoom.execute runs inside a database transaction. getByBook returns a Flow that
 * queries again whenever the annotations table is invalidated. The insertion adapter and the two
 * delete statements are created once in the constructor and reused. Each delete acquires its
 * shared statement, binds one key, runs it and then releases it.
 */
package com.solvolix.app.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solvolix.app.data.local.entity.AnnotationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class AnnotationDao_Impl implements AnnotationDao {
  private final RoomDatabase db;

  /**
   * Uses INSERT OR REPLACE, so a row that clashes on a unique or primary key replaces the stored
   * row instead of raising a constraint error.
   */
  private final EntityInsertionAdapter<AnnotationEntity> __insertionAdapterOfAnnotationEntity;

  /**
   * A SharedSQLiteStatement gives out its cached compiled statement when that statement is free
   * and builds a new one otherwise. Every acquire must therefore be matched by a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByBook;

  public AnnotationDao_Impl(final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfAnnotationEntity = new EntityInsertionAdapter<AnnotationEntity>(db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `annotations` (`id`,`book_id`,`chapter_index`,`start_para`,`start_char`,`end_para`,`end_char`,`text`,`note`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AnnotationEntity entity) {
        // Placeholder indexes 1 to 10 follow the column list in createQuery, so reordering one
        // side without the other would write values into the wrong columns. The four strings are
        // bound with no null branch and so must be non-null here.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getBookId());
        statement.bindLong(3, entity.getChapterIndex());
        statement.bindLong(4, entity.getStartPara());
        statement.bindLong(5, entity.getStartChar());
        statement.bindLong(6, entity.getEndPara());
        statement.bindLong(7, entity.getEndChar());
        statement.bindString(8, entity.getText());
        statement.bindString(9, entity.getNote());
        statement.bindLong(10, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM annotations WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByBook = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM annotations WHERE book_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final AnnotationEntity annotation,
      final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable in a transaction context. The returned Object is
    // the suspend result seen from Java.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfAnnotationEntity.insert(annotation);
          // Marking success before endTransaction commits the insert. If insert throws, this step
          // is skipped and endTransaction rolls the work back.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The outer finally returns the statement to the shared holder even if the delete or the
        // commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is discarded, so deleting an id that matches no row changes
            // nothing and still completes normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByBook(final String bookId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBook.acquire();
        int _argIndex = 1;
        // Removes every annotation of the book at once. A book with no annotations simply deletes
        // zero rows.
        _stmt.bindString(_argIndex, bookId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByBook.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<AnnotationEntity>> getByBook(final String bookId) {
    // Sorting by chapter, then start paragraph, then start character gives reading order. For
    // example, (2,5,10) comes before (2,6,0), which comes before (3,0,0).
    final String _sql = "SELECT * FROM annotations WHERE book_id = ? ORDER BY chapter_index ASC, start_para ASC, start_char ASC";
    // The pooled query keeps its bound bookId for the life of the Flow, because the same statement
    // is run again on each re-query. It is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookId);
    // false runs the query outside a transaction. The table array drives invalidation: any write
    // to annotations, including insert or the deletes above, makes the Flow call this callable
    // again and emit a fresh list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"annotations"}, new Callable<List<AnnotationEntity>>() {
      @Override
      public List<AnnotationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, so the column order of SELECT *
          // does not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_index");
          final int _cursorIndexOfStartPara = CursorUtil.getColumnIndexOrThrow(_cursor, "start_para");
          final int _cursorIndexOfStartChar = CursorUtil.getColumnIndexOrThrow(_cursor, "start_char");
          final int _cursorIndexOfEndPara = CursorUtil.getColumnIndexOrThrow(_cursor, "end_para");
          final int _cursorIndexOfEndChar = CursorUtil.getColumnIndexOrThrow(_cursor, "end_char");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // The list is sized to the row count. No matching rows gives an empty list, never null.
          final List<AnnotationEntity> _result = new ArrayList<AnnotationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AnnotationEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final int _tmpChapterIndex;
            _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            final int _tmpStartPara;
            _tmpStartPara = _cursor.getInt(_cursorIndexOfStartPara);
            final int _tmpStartChar;
            _tmpStartChar = _cursor.getInt(_cursorIndexOfStartChar);
            final int _tmpEndPara;
            _tmpEndPara = _cursor.getInt(_cursorIndexOfEndPara);
            final int _tmpEndChar;
            _tmpEndChar = _cursor.getInt(_cursorIndexOfEndChar);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The arguments follow the AnnotationEntity constructor order, which matches the
            // column order used in the insert.
            _item = new AnnotationEntity(_tmpId,_tmpBookId,_tmpChapterIndex,_tmpStartPara,_tmpStartChar,_tmpEndPara,_tmpEndChar,_tmpText,_tmpNote,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the callable is garbage-collected, which happens after the
        // Flow no longer references it.
        _statement.release();
      }
    });
  }

  /**
   * Every column is read directly as a String, int or long, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
