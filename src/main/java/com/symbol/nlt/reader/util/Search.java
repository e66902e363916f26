package com.symbol.nlt.reader.util;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;

import org.apache.lucene.document.Document;

// PLACEHOLDER: written for real under the reading and searching issue
public class Search {
    public Search(String indexDir) {
    }

    public ArrayList<Document> search(String packageId, String query) {
        return new ArrayList<Document>();
    }

    public Cursor suggest(String packageId, String query) {
        return new MatrixCursor(new String[] { "_id", "SUGGEST_COLUMN_TEXT_1", "PATH" });
    }
}
