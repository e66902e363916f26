/*
 * Searches the Lucene index that PackageManager.indexPackage writes (fields id, path, title and
 * description stored, contents not stored): full-text hits for a package, and title suggestions
 * while the user types. A missing index, a null package or an empty query give no results.
 */
package com.symbol.nlt.reader.util;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class Search {
    private static final int MAX_HITS = 100;
    private static final int MAX_SUGGESTIONS = 10;

    private final String mIndexDir;

    public Search(String indexDir) {
        mIndexDir = indexDir;
    }

    /**
     * Returns the package's documents that match the query in title, description or contents,
     * best first.
     */
    public ArrayList<Document> search(String packageId, String query) {
        ArrayList<Document> documents = new ArrayList<Document>();
        if (packageId == null || query == null || query.trim().isEmpty()) {
            return documents;
        }
        try {
            Query q = new MultiFieldQueryParser(Version.LUCENE_46,
                    new String[] { "title", "description", "contents" },
                    new StandardAnalyzer(Version.LUCENE_46)).parse(query);
            for (Document doc : find(packageId, q, MAX_HITS)) {
                documents.add(doc);
            }
        } catch (ParseException e) {
            Log.d("bad query '" + query + "': " + e.getMessage());
        }
        return documents;
    }

    /**
     * Returns the package's documents whose titles hold words starting with each word of the
     * query, as rows of _id, SUGGEST_COLUMN_TEXT_1 (the title) and PATH.
     */
    public Cursor suggest(String packageId, String query) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "SUGGEST_COLUMN_TEXT_1", "PATH" });
        if (packageId == null || query == null) {
            return cursor;
        }
        BooleanQuery q = new BooleanQuery();
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                q.add(new PrefixQuery(new Term("title", word)), BooleanClause.Occur.MUST);
            }
        }
        if (q.clauses().isEmpty()) {
            return cursor;
        }
        int id = 0;
        for (Document doc : find(packageId, q, MAX_SUGGESTIONS)) {
            cursor.addRow(new Object[] { id++, doc.get("title"), doc.get("path") });
        }
        return cursor;
    }

    /** Runs the query over the package's documents only; a missing or unreadable index finds none. */
    private ArrayList<Document> find(String packageId, Query query, int max) {
        ArrayList<Document> documents = new ArrayList<Document>();
        BooleanQuery q = new BooleanQuery();
        q.add(new TermQuery(new Term("id", packageId)), BooleanClause.Occur.MUST);
        q.add(query, BooleanClause.Occur.MUST);
        try {
            Directory dir = FSDirectory.open(new File(mIndexDir));
            try {
                if (!DirectoryReader.indexExists(dir)) {
                    return documents;
                }
                DirectoryReader reader = DirectoryReader.open(dir);
                try {
                    IndexSearcher searcher = new IndexSearcher(reader);
                    for (ScoreDoc hit : searcher.search(q, max).scoreDocs) {
                        documents.add(searcher.doc(hit.doc));
                    }
                } finally {
                    reader.close();
                }
            } finally {
                dir.close();
            }
        } catch (IOException e) {
            Log.d("search in '" + mIndexDir + "' failed: " + e);
        }
        return documents;
    }
}
