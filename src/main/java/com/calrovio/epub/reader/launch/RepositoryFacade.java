/*
 * Bundles the book, collection, catalog, annotation and font stores behind one object;
 * AppInitializer.createFacade creates it through the package-private constructor. The constructor
 * builds every store from the same context. Each public method forwards its arguments to exactly
 * one store and returns that store's result unchanged. The facade adds no checks or caching of its
 * own.
 */
package com.calrovio.epub.reader.launch;

import android.content.Context;

import com.calrovio.epub.reader.database.AbstractFileListDao;
import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.BookListStore;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.CatalogDao;
import com.calrovio.epub.reader.database.CollectionStore;
import com.calrovio.epub.reader.database.LocalFileListDao;
import com.calrovio.epub.reader.database.LoginFileListDao;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.font.FontFamilyDao;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.CatalogItem;
import com.calrovio.epub.reader.model.ResourceInfo;

import java.util.ArrayList;

/**
 * Exposes all the public methods of the repositories.
 */
public final class RepositoryFacade {
	private Context context = null;
	private BookListStore annotationStore = null;
	private BaseBookStore pageStore = null;
	private AbstractFileListDao bookmarkStore = null;
	private SpineDao bookSource = null;
	private CollectionStore fileStore = null;
	private CatalogDao settingsStore = null;
	private FontFamilyDao fontStore = null;
	RepositoryFacade(Context context){
		this.context = context;
		// Collection methods go to fileStore (CollectionStore), catalog methods to settingsStore
		// (CatalogDao), and shelf book list methods to pageStore.
		annotationStore = new BookListStore(context);
		fileStore = new CollectionStore(context);
		settingsStore = new CatalogDao(context);


		// id is fixed at 2, so pageStore is a BookListDao and bookmarkStore a LocalFileListDao.
		int id = 2;

		switch(id)
		{
			case 1:
			{
				pageStore = new SqliteBookStore(context);
				bookmarkStore = new LoginFileListDao(context);
			}
			break;

			case 2:
			{
				pageStore = new BookListDao(context);
				bookmarkStore = new LocalFileListDao(context);
			}
			break;
		}

		// id is fixed at 2 again, so readBook resolves books through BookStore, the same source
		// BookLauncher uses.
		id = 2;

		switch(id)
		{
			case 1:
				bookSource = new BookDao(context);
				break;
			case 2:
				bookSource = new BookStore(context);
				break;
		}

		fontStore = new FontFamilyDao(context);
	}
	
	public int countCollections(){
		return fileStore.getCollectionCount();
	}
	
	public int countByFileName(String bookIdentifier){
		// The count comes from pageStore.getBookCount for the given identifier.
		return pageStore.getBookCount(bookIdentifier);
	}
	
	public ResultCode rename(String oldName, String newName){
		return fileStore.renameCollection(oldName, newName);
	}
	
	public ResultCode updateCatalog(String query, String sortType, String sortOrder){
		return settingsStore.updateCatalog(query, sortType, sortOrder);
	}
	
	public ResultCode loadCollections(ArrayList<String> outBooks){
		return fileStore.loadCollections(outBooks);
	}
	
	/**
	 * Forwards to pageStore.searchBooks, which receives outBooks to fill, and returns that call's
	 * list.
	 */
	public ArrayList insertBooks(ArrayList bookNames, String collectionName, String sortType, String sortOrder, Context context, ArrayList<BookInfo> outBooks) {
		return pageStore.searchBooks(bookNames, collectionName, sortType, sortOrder, context, outBooks);
	}
	
	public void updateBook(String bookName, boolean remove){
		pageStore.setBookFlag(bookName, remove);
	}
	
	public void loadShelfBooks(String bookName, boolean remove, ArrayList queries,
			String collectionName){
		// Forwards the flag, query list and collection name to pageStore.updateBooks.
		pageStore.updateBooks(bookName, remove, queries, collectionName);
	}
	
	public void loadServerBooks(ArrayList queries, String highlightQuery){
		// Goes to annotationStore.queryBooks, the only method that uses that store.
		annotationStore.queryBooks(queries, highlightQuery);
	}
	
	public int countCatalogs(){
		return settingsStore.getCatalogCount();
	}
	
	public BookInfo readBook(String bookIdentifier){
		return bookSource.parseBookKey(bookIdentifier);
	}
	
	public ResultCode saveCollections(ArrayList<String> names){
		return fileStore.updateCollectionOrder(names);
	}
	
	public ResultCode searchCollections(ArrayList<String> bookIds, String collectionName){
		return fileStore.searchCollections(bookIds, collectionName);
	}
	
	public void moveBook(String collectionName, String bookId){
		fileStore.addBookToCollection(collectionName, bookId);
	}
	
	/**
	 * Returns the count of imported fonts.
	 */
	public int countFonts(){
		return fontStore.countImportedFonts();
	}
	
	public ResultCode saveCollectionName(String title){
		return fileStore.addCollection(title);
	}
	
	public ResultCode loadCatalogs(ArrayList<String> outBooks){
		return settingsStore.loadCatalogs(outBooks);
	}
	
	public void deleteBook(String collectionId, String query){
		fileStore.removeBookFromCollection(collectionId, query);
	}
	
	public ResultCode deleteCollection(String key){
		return fileStore.deleteCollection(key);
	}
	
	public ResultCode addCatalog(String type, String style){
		return settingsStore.addCatalog(type, style);
	}
	
	public ResultCode deleteCatalogs(ArrayList<String> keys){
		// The keys are passed to settingsStore.saveCatalogOrder.
		return settingsStore.saveCatalogOrder(keys);
	}
	
	public ResourceInfo findShelf(String id){
		// The collection is looked up by id in fileStore and returned as a ResourceInfo.
		return fileStore.getCollection(id);
	}
	
	public ResultCode removeCatalog(String id){
		return settingsStore.removeCatalog(id);
	}
	
	public CatalogItem getRootCatalog(String id){
		// The catalog for the given id comes from settingsStore.getCatalog.
		return settingsStore.getCatalog(id);
	}
}
