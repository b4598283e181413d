/*
 * Keeps per-host resource entries and running scores as documents in a Lucene index under
 * Properties.outputDir/index, with every operation a static synchronized method, so all of them
 * share the class lock. indexFields adds a document and deleteDocument removes every document
 * matching a conjunction of field terms, and each commits at once through the shared
 * IndexGlobals.dataIndexer. existsIndexEntry and getIndexEntry open a fresh reader on the
 * committed index for each lookup. Records are maps from field name to string: non-empty values
 * filter, and empty ones only name fields to read back. manageResource flips the enabled/disabled
 * status of the entries in a JSON file and passes a signed score change down a chain of score
 * entries through updateCurrScore; dduResList lists the local host's entries of one resource kind.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Holds no state of its own; the index writer lives in IndexGlobals.dataIndexer, which the write
 * methods create on first use.
 */
public class TFADbUtlHelper {
  

  /**
   * Adds newval to the totalscore and maxscore of the score document keyed by criteria (a
   * data_type) and hostname. Example: a stored 50/50 and a ddudisable call with newval 10 give -10
   * and a new document with 40/40. For scorethread the stored document is kept, and a
   * criteria_snap document with the given timestamp is written instead, once per timestamp. That
   * timestamp must be a decimal long.
   */
  public static synchronized void updateCurrScore (String hostname, String action, int newval, String criteria, String timestamp) throws Exception {
  
    HashMap dbFieldHash  = new HashMap();
    HashMap jNewFieldHash = new HashMap();
   
    int totalscore = 0;
    int maxscore = 0;
    

    dbFieldHash.put("data_type", criteria);
    dbFieldHash.put("hostname", hostname);

    jNewFieldHash.put("data_type", criteria);
    jNewFieldHash.put("hostname", hostname);

    // Disabling subtracts and any other action adds. With no stored entry, a non-scorethread call
    // indexes the signed value itself, so a first ddudisable of 10 stores -10.
    if (action.equalsIgnoreCase("ddudisable")) {
      newval *= -1; 
    }
     
    if (existsIndexEntry(dbFieldHash)){

      Output.printTrace("TFADbUtlHelper updating index entry for " + criteria, 3);
      // Empty values add no query clause but make getIndexEntry return these fields, so the search
      // is still by data_type and hostname alone.
      dbFieldHash.put("totalscore","");
      dbFieldHash.put("maxscore","");     

      // Only the first hit is used; a stored document without totalscore or maxscore makes
      // parseInt below throw NumberFormatException.
      HashMap indexEntry = (HashMap) (getIndexEntry(dbFieldHash, false)).get(0);
     
      totalscore = Integer.parseInt((String)indexEntry.get("totalscore"));
      maxscore = Integer.parseInt((String)indexEntry.get("maxscore")); 
     
      Output.printTrace("TFADbUtlHelper totalscore : " + (String)indexEntry.get("totalscore") + " maxscore : "
        + (String)indexEntry.get("maxscore"), 3);
      

      // The old document is deleted using all its returned non-null fields, scores included,
      // before the replacement is added. Both steps commit, so a failure between them leaves this
      // criteria and host with no score document.
      if (!action.equalsIgnoreCase("scorethread")) {
        deleteDocument(indexEntry);
        Output.printTrace("TFADbUtlHelper deleted previous "+criteria, 3);
      } else {
        // getIndexEntry also put an empty timestamp into dbFieldHash; it is overwritten here so
        // the snapshot lookup matches this exact timestamp under data_type criteria_snap.
        dbFieldHash.remove("totalscore");
        dbFieldHash.remove("maxscore");
        dbFieldHash.put("data_type", criteria + "_snap");
        dbFieldHash.put("timestamp", timestamp);
        jNewFieldHash.put("timestamp", timestamp);
      }
      
      
      // The second condition reduces to scorethread with no snapshot yet for this timestamp, so a
      // repeated tick with the same timestamp writes nothing.
      if (!action.equalsIgnoreCase("scorethread") || (action.equalsIgnoreCase("scorethread") && !existsIndexEntry(dbFieldHash))) {

        //Create a new document with the updated scores.

        if (action.equalsIgnoreCase("scorethread")) {
          jNewFieldHash.put("data_type", criteria + "_snap");          
        }
                 
        // For scorethread the base document is left unchanged, so every snapshot records the
        // stored totals plus this one delta.
        jNewFieldHash.put("totalscore", Integer.toString(totalscore + newval));         
        jNewFieldHash.put("maxscore", Integer.toString(maxscore + newval));
        indexFields(jNewFieldHash);
        
      Output.printTrace("TFADbUtlHelper updated previous "+criteria, 3);
      
      }
        
    }else {
      // With no score document, a scorethread call writes nothing, neither a base nor a snapshot.
      if (!action.equalsIgnoreCase("scorethread")) {

        //no previous entry exists in db. new entry should be created.

        jNewFieldHash.put("totalscore", Integer.toString(newval));
        jNewFieldHash.put("maxscore", Integer.toString(newval));
        indexFields(jNewFieldHash);
      }
    }
    
  }
  
  /**
   * Applies action to each entry in the JSON file and returns true, or returns false without doing
   * anything when the path is missing or is a directory. A null action means ddudisable; any other
   * value is treated as enabling. Entries that are not valid JSON are skipped, and an exception
   * from the index stops the loop part way, keeping the changes already committed.
   */
  public static synchronized boolean manageResource(String resourceFile, String action) throws Exception{

    String scoreResHash ;
    String actionMarkedAs;
    int newval = 0;

    File f = new File(resourceFile);
    
    if (action == null) {
      action = "ddudisable";
    }
    if (f.exists() && (!f.isDirectory())) {

      List<String> dduEntriesList = JSONUtil.jsonFileToList(resourceFile);

      Iterator<String> dduEntries = dduEntriesList.iterator();

      while (dduEntries.hasNext()) {

        String dduEntry = dduEntries.next();

	  
        if (JSONUtil.isJSONValid(dduEntry)) {
          
          //parse dduEntry JSON string
          HashMap jNewFieldHash = new HashMap();
          
          // The empty defaults make these four fields present; the JSON fills those it has, and
          // any left empty are neither matched nor required below.
          jNewFieldHash.put("data_type","");
          jNewFieldHash.put("hostname","");
          jNewFieldHash.put("keyname", "");
          jNewFieldHash.put("keyvalue", "");
          
          jNewFieldHash=JSONUtil.populateFieldsFromJSONFields(dduEntry,jNewFieldHash);                 

          //delete doc from index if its' present using jNewFieldHash as criteria
          if (action.equals("ddudisable")) {
            // The lookup searches for the opposite of the target state, so only entries that
            // actually change are rewritten and scored.
            jNewFieldHash.put("status", "enabled");
          } else {
            jNewFieldHash.put("status", "disabled");
          }

          // An entry already in the requested state is left as it is, and its score too.
          if (!existsIndexEntry(jNewFieldHash)) {
            continue;
          }
          // Deletion matches on all non-empty fields, so every duplicate document with these
          // values and the old status goes, and only one document is added back.
          deleteDocument(jNewFieldHash);
          Output.printTrace("TFADbUtlHelper " + action + " document deleted", 3);

          //index again jNewFieldHash with the new status value

          if (action.equals("ddudisable")) {
            jNewFieldHash.put("status", "disabled");
          } else {
            jNewFieldHash.put("status", "enabled");
          }

          indexFields(jNewFieldHash);

          Output.printTrace("TFADbUtlHelper " + action + " document marked as disabled", 3);

          scoreResHash = "";
          actionMarkedAs = "";
          newval = 0;

          // containsValue tests every field, not only data_type. Example: a server_disk_resource
          // entry gives key server_disk_currscore and delta 10; an entry of neither kind gives
          // _currscore with delta 0.
          if (jNewFieldHash.containsValue("server_disk_resource")) {
            scoreResHash = "server_disk";
            newval = 10;
          } else if (jNewFieldHash.containsValue("server_network_resource")) {
            scoreResHash = "server_network";
            newval = 20;
          }
          
          String hostname = (String)jNewFieldHash.get("hostname");        
          scoreResHash += "_currscore";

          // walk the chain of score entries until "done"
          while (!scoreResHash.equalsIgnoreCase("done"))
          {            
            // Every key in the chain gets the same delta, negated inside updateCurrScore when
            // disabling. Global.dbUtlScoreHash supplies the next key and must eventually yield
            // done, or the loop either never ends or throws on a key it lacks.
            updateCurrScore(hostname, action, newval, scoreResHash,"");     
            scoreResHash = Global.dbUtlScoreHash.get(scoreResHash);
          }                    

        }

      }
      
      Output.printTrace("TFADbUtlHelper disableResource : " + resourceFile, 3);
      return true;
    }
    
    return false;

  }
  
  /**
   * Returns one string criteria,resource,keyname,keyvalue per matching entry of the local host,
   * for example x,server_disk,k,v, from at most the first 100 hits. Index errors are logged, and
   * the method returns the entries gathered so far.
   */
  public static synchronized List<String> dduResList(String criteria, String resource, String type, String status)
  {
    Host h = new Host();
    String hostName =h.getHostname().trim(); 

    List dduResList = new ArrayList();
  
    HashMap dbFieldHash  = new HashMap();
    HashMap resourceDataTypes = new HashMap();

    resourceDataTypes.put("server_disk", "server_disk_resource");
    resourceDataTypes.put("server_network", "server_network_resource");
    
    // Any status other than exactly enabled or disabled, null included, falls back to enabled.
    if ( (status == null) || (status!=null && (!(status.equals("enabled")|| status.equals("disabled") ) ) ) ){    
      status = "enabled";
    }
    
    // A resource not in resourceDataTypes leaves data_type null; getIndexEntry then fails on it
    // and the catch below returns an empty list.
    dbFieldHash.put("data_type", resourceDataTypes.get(resource));
    dbFieldHash.put("hostname", hostName);
    // Empty keyname and keyvalue only request these fields back from getIndexEntry.
    dbFieldHash.put("keyname", "");
    dbFieldHash.put("keyvalue", "");
    dbFieldHash.put("status", status);

    Output.printTrace("TFADbUtlHelper dduResList hostName " + hostName, 3);
    try {
   
      List entries = getIndexEntry(dbFieldHash, false);
      
      Iterator it = entries.iterator();

      
      while (it.hasNext()) {
        HashMap indexEntry = (HashMap)it.next();
        dduResList.add(criteria + "," + resource + "," + (String)indexEntry.get("keyname") + "," + (String)indexEntry.get("keyvalue"));
      }

    } catch (Exception e) {
      Output.printTrace("TFADbUtlHelper exception in dduResList " + e.getMessage(), 3);
    }
    
    return dduResList;
  }

  /**
   * Deletes every document matching all non-empty, non-null criteria, then commits. An empty
   * criteria map builds a BooleanQuery with no clauses, which matches nothing, so nothing is
   * deleted.
   */
  public static synchronized void deleteDocument(HashMap<String, String> criteriaHash) throws Exception {

    
    BooleanQuery.Builder bqd = new BooleanQuery.Builder();
    String idxFolder = "";
    Query qry = null;
    CaseInsensitiveWhitespaceAnalyzer analyzer = null;
    IndexWriter writer = null;    
   
    analyzer = new CaseInsensitiveWhitespaceAnalyzer();    
    
    // The shared indexer is created on first use by either write method and is reused afterwards.
    if(null == IndexGlobals.dataIndexer){
     
      idxFolder = Properties.outputDir + File.separator + "index";
      IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, idxFolder);
    }
    

    writer = IndexGlobals.dataIndexer.getIndexWriter();

    // Only a closed writer is replaced; a null writer makes deleteDocuments below throw
    // NullPointerException.
    if (writer != null && !writer.isOpen()) {
      
      //reopen the writer if it has been closed
      IndexGlobals.dataIndexer.setIndexWriter();
      writer = IndexGlobals.dataIndexer.getIndexWriter();
    } 
    
    //build query to find document via QueryParser's parse.

    for (Iterator metafield = criteriaHash.keySet().iterator(); metafield.hasNext(); ) {
      String key = (String)metafield.next();
      String value = criteriaHash.get(key);

           
      if (value != null && value.length() > 0) {
        Output.printTrace("TFADbUtlHelper delete criteria " + key + " " + value, 3);
       
        QueryParser qp = new QueryParser(key, analyzer);
       
        // Escaping makes query syntax characters in the value literal. A value with several words
        // becomes terms joined by the parser's default OR inside this MUST clause. A timestamp is
        // indexed as a point, so it is matched as an exact number.
        qry = key.equalsIgnoreCase("timestamp") ? LongPoint.newExactQuery(key, Long.parseLong(value))
            : qp.parse(QueryParser.escape(value));
      
        bqd.add(qry, BooleanClause.Occur.MUST);
      }
    } 
    
    qry = bqd.build();

      
    writer.deleteDocuments(qry);

    // Committing makes the change visible to existsIndexEntry and getIndexEntry, which open a new
    // DirectoryReader each time and so see only committed data.
    IndexGlobals.dataIndexer.commit();
   
    Output.printTrace("TFADbUtlHelper deleteDocument document deleted using criteria successfully", 3);  
    
   }

  
  /**
   * Adds one document with a field per map entry, then commits. Every value must be non-null,
   * since Lucene's Field rejects a null string.
   */
  public static synchronized void indexFields(HashMap<String, String> fields) throws Exception {

    String idxFolder = "";
    IndexWriter writer = null;
    Document doc = new Document();
   
    Field.Store store = Field.Store.YES;
    
    if(null == IndexGlobals.dataIndexer){

      idxFolder = Properties.outputDir + File.separator + "index";
      IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome, idxFolder);
    }    
    


    
    writer = IndexGlobals.dataIndexer.getIndexWriter();
    if (writer != null && !writer.isOpen()) {

      //reopen the writer if it has been closed

      IndexGlobals.dataIndexer.setIndexWriter();
      writer = IndexGlobals.dataIndexer.getIndexWriter();
    } 
   
    for (Iterator metafield = fields.keySet().iterator(); metafield.hasNext(); ) {
      String key = (String)metafield.next();

      String value = fields.get(key);
     

      // A timestamp must be a decimal long; parseLong throws NumberFormatException on an empty or
      // non-numeric value. It is indexed three ways: LongPoint for range queries, StoredField so
      // doc.get returns it, and "timestamp_sort" doc values for the sort in getIndexEntry.
      if (key.equalsIgnoreCase("timestamp")) {
        long timestampVal = Long.parseLong(value);

        Field timestamp1 = new LongPoint(key, timestampVal);

        Field timestamp = new StoredField(key, timestampVal);

        SortedNumericDocValuesField sf = new SortedNumericDocValuesField(key + "_sort", timestampVal);

        doc.add(sf);
        doc.add(timestamp1);
        doc.add(timestamp);
      } else {

	   // Stored text fields are analysed for search and returned whole by doc.get, which is how
	   // scores and keys are read back as strings.
	   doc.add(new TextField(key, value, store));
      }
    } 

      
    writer.addDocument(doc);
   
    // Committed at once for the same reason as in deleteDocument.
    IndexGlobals.dataIndexer.commit();
    
    Output.printTrace("TFADbUtlHelper indexFields document added", 3);    
    


   }

  /**
   * Reports whether at least one document matches all non-empty criteria. Every value must be
   * non-null, since length() is called on each; an empty map matches nothing and gives false.
   */
  public static synchronized boolean existsIndexEntry(HashMap<String, String> criteriaHash) throws Exception {

    String idxFolder = Properties.outputDir + File.separator + "index";
    String taxoFolder = idxFolder + "_t";

   
    // What the lookup opens on the index is closed when it returns or fails.
    try (Directory indexDir = FSDirectory.open(Paths.get(idxFolder));
         Directory taxoDir = FSDirectory.open(Paths.get(taxoFolder));
         IndexReader reader = DirectoryReader.open(indexDir);
         DirectoryTaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxoDir)) {

      IndexSearcher searcher = new IndexSearcher(reader);

      CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();

      BooleanQuery.Builder bqd = new BooleanQuery.Builder();
      ScoreDoc[] scoreDoc = null; 
      Query queryToSearch = null;
   
      for (Iterator metafield = criteriaHash.keySet().iterator(); metafield.hasNext(); ) {
        String key = (String)metafield.next();
        String value = criteriaHash.get(key);

        if (value.length() > 0) {

          Output.printTrace("TFADbUtlHelper adding bqd field : " + key + " " + value, 3);
          QueryParser qp = new QueryParser(key, analyzer);

          // A timestamp is indexed as a point, so it is matched as an exact number.
          queryToSearch = key.equalsIgnoreCase("timestamp") ? LongPoint.newExactQuery(key, Long.parseLong(value))
              : qp.parse(QueryParser.escape(value));

          bqd.add(queryToSearch, BooleanClause.Occur.MUST);
        }
      } 
    
      Query q = bqd.build();
      // Only the hit count decides the result; the first document is read just for tracing.
      TopDocs docs = searcher.search(q,100);
    
      scoreDoc = docs.scoreDocs;
      // toIntExact throws ArithmeticException if the total exceeds the int range.
      int ndocs = Math.toIntExact(docs.totalHits);

      Output.printTrace("TFADbUtlHelper existsIndexEntry total matching documents : " + ndocs, 3);

      if (ndocs >= 1) {

        Document doc = searcher.doc((scoreDoc[0]).doc);
      
        for (Iterator metafield = criteriaHash.keySet().iterator(); metafield.hasNext(); ) {
          String key = (String)metafield.next();
          String value = doc.get(key);
          Output.printTrace("TFADbUtlHelper existsIndexEntry result field : " + key + " " + value, 3);
        }

        return true;
      } 

      return false;
    }
  }

  /**
   * Returns up to 100 matching documents as maps holding exactly the criteria keys, each mapped to
   * the stored value. With isSort the hits come newest first by timestamp_sort; otherwise they
   * come in relevance order.
   */
  public static synchronized List<HashMap<String,String>> getIndexEntry(HashMap<String, String> criteriaHash, boolean isSort) throws Exception {
   
    List<HashMap<String,String>> indexTupleList = new ArrayList();
    String idxFolder = Properties.outputDir + File.separator + "index";
    String taxoFolder = idxFolder + "_t";
  
   
    // What the lookup opens on the index is closed when it returns or fails.
    try (Directory indexDir = FSDirectory.open(Paths.get(idxFolder));
         Directory taxoDir = FSDirectory.open(Paths.get(taxoFolder));
         IndexReader reader = DirectoryReader.open(indexDir);
         DirectoryTaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxoDir)) {
      IndexSearcher searcher = new IndexSearcher(reader);
      CaseInsensitiveWhitespaceAnalyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();
      BooleanQuery.Builder bqd = new BooleanQuery.Builder();
    
      ScoreDoc[] scoreDoc = null; 
      Query queryToSearch = null;
    
      // This adds or blanks timestamp in the caller's map, so a timestamp never filters this
      // search, and every result carries the stored timestamp if the document has one. Callers
      // that reuse the map see the extra key.
      criteriaHash.put("timestamp", "");

      for (Iterator metafield = criteriaHash.keySet().iterator(); metafield.hasNext(); ) {
        String key = (String)metafield.next();
        String value = criteriaHash.get(key);

        Output.printTrace("TFADbUtlHelper evaluating bqd field : " + key + " " + value, 3);

        // Unlike in the other lookups, timestamp never reaches parse here, because it is always
        // empty.
        if (value.length() > 0) {
          Output.printTrace("TFADbUtlHelper adding bqd field : " + key + " " + value, 3);

          QueryParser qp = new QueryParser(key, analyzer);
        
          queryToSearch = qp.parse(QueryParser.escape(value));
        

          bqd.add(queryToSearch, BooleanClause.Occur.MUST);
        } 
      } 
    
      Query q = bqd.build();

      TopDocs docs = null;
      
      // reverse=true puts the largest timestamp first, using the timestamp_sort doc values that
      // indexFields writes with each timestamp.
      Sort sort = new Sort(new SortedNumericSortField("timestamp_sort", SortField.Type.LONG,true));
      if (isSort) {
        docs = searcher.search(q, 100, sort);
      } else {
        docs = searcher.search(q, 100);
      } 


      scoreDoc = docs.scoreDocs;
      int ndocs = Math.toIntExact(docs.totalHits);

      Output.printTrace("TFADbUtlHelper existsIndexEntry total matching documents : " + ndocs, 3);

      // only the returned top hits can be read, not all matches
      for (int ndx = 0; ndx < scoreDoc.length; ndx++) {
        HashMap indexFieldsHash = new HashMap();
        Document doc = searcher.doc((scoreDoc[ndx]).doc);
        Output.printTrace("TFADbUtlHelper getIndexEntry result ndx  : " + Integer.toString(ndx), 3);
      
        for (Iterator metafield = criteriaHash.keySet().iterator(); metafield.hasNext(); ) {
          String key = (String)metafield.next();
          // doc.get yields null for a field the document lacks, for example totalscore on a
          // resource entry.
          String value = doc.get(key);
         
          indexFieldsHash.put(key, value);

          Output.printTrace("TFADbUtlHelper getIndexEntry result field : " + key + " " + value, 3);

        } 
        indexTupleList.add(indexFieldsHash);
      } 

      return indexTupleList;
    }
  }
}
