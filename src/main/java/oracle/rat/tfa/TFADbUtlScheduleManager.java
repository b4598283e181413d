/*
 * Stores, looks up, prints and deletes TFADbUtlSchedule entities in the Berkeley DB JE entity
 * store held by DbManager. The add methods build one entity from type, category id, command id and
 * time category, then hand it to a fresh TFADbUtlScheduleDA. Every lookup, print and delete
 * instead opens a cursor over the primary index keyed by TFADbUtlScheduleKey. It scans all
 * entities in key order and matches on the type, category id and command id triple with equals.
 * Each read or delete runs in its own transaction: on success the cursor is closed and the
 * transaction committed, and the finally block closes or aborts whatever was not nulled out. The
 * add, read and print methods are static synchronized, so they serialize on the class; the two
 * delete methods are not synchronized.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFADbUtlScheduleDA;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

import org.w3c.dom.Element;

/**
 * Holds no state; every member is static and each call opens and finishes its own store work.
 */
public class TFADbUtlScheduleManager
{
    /**
     * Reads the type, categoryid, commandid and timecategory attributes off a tfactl output
     * element and stores them as one new schedule. Under the DOM API an absent attribute reads as
     * an empty string, so an element missing some of them is still stored.
     */
    public static synchronized void addTFADbUtlSchedule(Element tfactl_output) 
    { 
        String type        = tfactl_output.getAttribute("type");
        String categoryId  = tfactl_output.getAttribute("categoryid");
        String commandId   = tfactl_output.getAttribute("commandid");
        String timeCategory  = tfactl_output.getAttribute("timecategory");

        TFADbUtlSchedule tfaSchedule = new TFADbUtlSchedule(type,
                                                            categoryId,
                                                            commandId,
                                                            timeCategory);
        
        // A new accessor is made on each call, and the put goes through its pIdx with no
        // transaction argument.
        TFADbUtlScheduleDA dbUtlScheduleDA = new TFADbUtlScheduleDA();
        
        dbUtlScheduleDA.pIdx.put(tfaSchedule);        
 
    }

    /**
     * Same steps as the element overload, but with the four values passed in directly; lastRun is
     * left as the constructor sets it.
     */
    public static synchronized void addTFADbUtlSchedule(String type,
                                                            String categoryId,
                                                            String commandId,
                                                            String timeCategory) 
    { 

        TFADbUtlSchedule tfaSchedule = new TFADbUtlSchedule(type,
                                                        categoryId,
                                                        commandId,
                                                        timeCategory);
    
        TFADbUtlScheduleDA dbUtlScheduleDA = new TFADbUtlScheduleDA();
    
        dbUtlScheduleDA.pIdx.put(tfaSchedule);        

    }

    /**
     * Same as the four-argument overload, except that lastRun is copied onto the entity before the
     * put, so the stored record carries it.
     */
    public static synchronized void addTFADbUtlSchedule(String type,
                                                            String categoryId,
                                                            String commandId,
                                                            String timeCategory,
                                                            Date lastRun)
    { 

        TFADbUtlSchedule tfaSchedule = new TFADbUtlSchedule(type,
                                                        categoryId,
                                                        commandId,
                                                        timeCategory);
        tfaSchedule.setLastRun(lastRun);

        TFADbUtlScheduleDA dbUtlScheduleDA = new TFADbUtlScheduleDA();
    
        dbUtlScheduleDA.pIdx.put(tfaSchedule);        

    }

    /**
     * Returns the first entity, in primary-key order, whose type, category id and command id all
     * equal the arguments, or null when none does. A null argument never matches, since
     * equals(null) is false. A DatabaseException from beginning the transaction propagates to the
     * caller. Any exception during the scan is only logged, and the method then returns null
     * unless a match had already been found.
     */
    public static synchronized TFADbUtlSchedule getSchedule(String type,
                                                            String categoryId,
                                                            String commandId) throws DatabaseException{

        TFADbUtlSchedule tfadbutlschedule = null;
        Transaction txn = null ;
        
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        CursorConfig myCursorConfig = new CursorConfig();
        myCursorConfig.setReadUncommitted(true);
        EntityCursor<TFADbUtlSchedule> tfadbutlschedules = 
            DbManager.getInstance().getEntityStore()
                                   .getPrimaryIndex(TFADbUtlScheduleKey.class, 
                                                    TFADbUtlSchedule.class)
                                   .entities();
        try {
            for (TFADbUtlSchedule tfaSchedule : tfadbutlschedules) {
                if (tfaSchedule.getType().equals(type) &&
                    tfaSchedule.getCategoryId().equals(categoryId) &&
                    tfaSchedule.getCommandId().equals(commandId) ) {
                          tfadbutlschedule = tfaSchedule;
                          // Stops at the first match, so a later entity with the same triple under
                          // another key is never returned.
                          break;
                }

            }
            
            // The cursor is closed and both handles are nulled before returning, so the finally
            // block neither closes the cursor twice nor aborts a committed transaction.
            tfadbutlschedules.close();
            tfadbutlschedules = null;
            txn.commit();
            txn = null;
        }catch (Exception e) {
            Output.print("TFADbUtlScheduleManager : Exception in getSchedule : " + e.getMessage());
        }
        finally {
                // Both handles are non-null here only after a failure; the cursor is closed and
                // the transaction aborted so that neither is left open.
                if (tfadbutlschedules != null) {
                    tfadbutlschedules.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
        }
        return tfadbutlschedule;
    }

    /**
     * Copies every schedule entity into a new list in primary-key order and never returns null. An
     * exception during the scan is logged, and the entities collected so far are returned. A
     * DatabaseException while beginning the transaction or opening the cursor is caught by the
     * outer handler, and the empty list comes back.
     */
    public static synchronized List<TFADbUtlSchedule> getAllTFADbUtlSchedule() throws DatabaseException{

        List<TFADbUtlSchedule> tfadbutlschedules = new ArrayList<TFADbUtlSchedule>();
        Transaction txn = null ;

        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig myCursorConfig = new CursorConfig();
            myCursorConfig.setReadUncommitted(true);
            EntityCursor<TFADbUtlSchedule> allTFADbUtlSchedule = 
                DbManager.getInstance().getEntityStore()
                                       .getPrimaryIndex(TFADbUtlScheduleKey.class, 
                                                        TFADbUtlSchedule.class)
                                       .entities();
            try {
                 for (TFADbUtlSchedule i : allTFADbUtlSchedule) {
                    tfadbutlschedules.add(i);
                 }

                // Closing and nulling before commit tells the finally block that cleanup is
                // already done.
                allTFADbUtlSchedule.close();
                allTFADbUtlSchedule = null;
                txn.commit();
                txn = null;
            }catch (Exception e) {
                Output.print("TFADbUtlScheduleManager : Exception in getAllTFADbUtlSchedule : " + e.getMessage());
            }
            finally {
                    if (allTFADbUtlSchedule != null) {
                           allTFADbUtlSchedule.close();
                    }
                    if (txn != null) {
                           txn.abort();
                           txn = null;
                    }
            }
        }
        catch (DatabaseException e)
        {
            Output.print( e.toString());
        }   
        return tfadbutlschedules;
    }

    /**
     * Writes the first matching schedule to pw as categoryId!commandId!timeCategory; category c1,
     * command x and time category daily give the line c1!x!daily. Type takes part in the match but
     * is not written. Failure to begin the transaction propagates; scan errors are logged only.
     */
    public static synchronized void printSchedule(PrintWriter pw, String type,
                                                            String categoryId,
                                                            String commandId) throws DatabaseException
    {
        Transaction txn = null ;
        boolean found = false;

        txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        CursorConfig myCursorConfig = new CursorConfig();
        myCursorConfig.setReadUncommitted(true);
        EntityCursor<TFADbUtlSchedule> tfadbutlschedules = 
            DbManager.getInstance().getEntityStore()
                                   .getPrimaryIndex(TFADbUtlScheduleKey.class, 
                                                    TFADbUtlSchedule.class)
                                   .entities();
        try {
            for (TFADbUtlSchedule tfaSchedule : tfadbutlschedules) {
                if (tfaSchedule.getType().equals(type) &&
                    tfaSchedule.getCategoryId().equals(categoryId) &&
                    tfaSchedule.getCommandId().equals(commandId) ) {
                          pw.println(tfaSchedule.getCategoryId() + "!" +  tfaSchedule.getCommandId() + "!" + tfaSchedule.getTimeCategory());
                          found = true;
                          break;
                }
            }
            tfadbutlschedules.close();
            tfadbutlschedules = null;
            txn.commit();
            txn = null;
            // Reached only after a clean scan and commit. A failed scan therefore never prints the
            // no-data line, though a match written before the failure stays in pw.
            if ( found == false ) {
                pw.println("No Data Found !");
            }
            
        }catch (Exception e) {
            Output.print("TFADbUtlScheduleManager : Exception in printSchedule : " + e.getMessage());
        }
        finally {
        if (tfadbutlschedules != null) {
                tfadbutlschedules.close();
        }
        if (txn != null) {
                txn.abort();
                txn = null;
        }
        }
        
    }
    
    /**
     * Prints each schedule through the entity's own print method, then a total line. With three
     * stored entities the last line reads Total TFADbUtlScheduleManager found in database: 3. If
     * the scan fails, the entities already printed stay in pw and the total line is skipped.
     */
    public static synchronized void printAll(PrintWriter pw) throws DatabaseException
    {
      
        Transaction txn = null ;
        long count = 0 ;

          try
          {
              txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
              CursorConfig myCursorConfig = new CursorConfig();
              myCursorConfig.setReadUncommitted(true);
                              EntityCursor<TFADbUtlSchedule> tfadbutlschedulealls = 
                                  DbManager.getInstance().getEntityStore()
                .getPrimaryIndex(TFADbUtlScheduleKey.class, 
                                           TFADbUtlSchedule.class)
                .entities();
                              try {
                                  for (TFADbUtlSchedule tfadbutlschedule : tfadbutlschedulealls) {
                                      tfadbutlschedule.print(pw);
                                      count++;
                                  } 
                                  // The count covers only entities actually printed before this
                                  // point.
                                  pw.println("Total TFADbUtlScheduleManager found in database: "+ count );
                                  tfadbutlschedulealls.close();
                                  tfadbutlschedulealls = null;
                                  txn.commit();
                                  txn = null;
                              }catch (Exception e) {
                                  Output.print("TFADbUtlScheduleManager : Exception in printAll : " + e.getMessage());                 
                              }
                              finally {
                                        if (tfadbutlschedulealls != null) {
                                               tfadbutlschedulealls.close();
                                        }
                                        if (txn != null) {
                                               txn.abort();
                                               txn = null;
                                        }
                              }
            }
          catch (DatabaseException e)
          {
              Output.print( e.toString());
          }
    }

    /**
     * Deletes every schedule entity. The cursor is opened under the transaction with the
     * read-uncommitted config, and each entity is deleted by its key within that same transaction.
     * One commit at the end makes the removal take effect together, or the finally block aborts
     * all of it. Returns true when at least one delete was issued and false for an empty store.
     * Exceptions are logged with a stack trace and never reach the caller.
     */
    public static boolean deleteAllTFADbUtlSchedule()
    {
        boolean                      ret = false;
        Transaction           txn = null;
        
        try 
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig myCursorConfig = new CursorConfig();
            myCursorConfig.setReadUncommitted(true);
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIndex = DbManager.getInstance()
                    .getEntityStore()
                    .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
            EntityCursor<TFADbUtlSchedule> tfadbutlschedulealls = pIndex.entities(txn, myCursorConfig);
            try
            {
                for (TFADbUtlSchedule tfadbutlschedule : tfadbutlschedulealls)
                {
                    pIndex.delete(txn, tfadbutlschedule.getKey());
                    // ret records that a delete call was made; it is set before the commit runs.
                    ret = true;
                }
                tfadbutlschedulealls.close();
                tfadbutlschedulealls = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                // After a failure the open cursor must be closed before the abort, and aborting
                // undoes every delete made so far in this scan.
                if (tfadbutlschedulealls != null)
                {
                    tfadbutlschedulealls.close();
                }
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
            
        }
        catch (Exception e)
        {
            Output.print("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;        
    }

    /**
     * Deletes every schedule whose type, category id and command id equal the arguments, all in
     * one transaction. Returns true when at least one was deleted. Unlike getSchedule the loop
     * does not stop at the first match, so entities sharing the triple under different keys are
     * all removed. Errors are logged and the current ret is returned.
     */
    public static boolean deleteTFADbUtlSchedule(String    type,
                                                 String    categoryId, 
                                                 String    commandId) 
    {
        boolean           ret = false;
        Transaction           txn = null;
        
        try 
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig myCursorConfig = new CursorConfig();
            myCursorConfig.setReadUncommitted(true);
            PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIndex = DbManager.getInstance()
                    .getEntityStore()
                    .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
            EntityCursor<TFADbUtlSchedule> tfadbutlschedulealls = pIndex.entities(txn, myCursorConfig);
            try
            {
                for (TFADbUtlSchedule tfadbutlschedule : tfadbutlschedulealls)
                {
                   if (tfadbutlschedule.getType().equals(type) &&
                       tfadbutlschedule.getCategoryId().equals(categoryId) &&
                       tfadbutlschedule.getCommandId().equals(commandId) ) {
                           pIndex.delete(txn, tfadbutlschedule.getKey());
                           ret = true;
                    }
                }
                tfadbutlschedulealls.close();
                tfadbutlschedulealls = null;
                // This single commit covers all deletes of the scan; an exception before it leaves
                // txn non-null, and the finally block then aborts them together.
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("Exception in deleteTFADbUtlScheduleManager: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (tfadbutlschedulealls != null)
                {
                    tfadbutlschedulealls.close();
                }
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (Exception e)
        {
            Output.print("Exception in deleteTFADbUtlSchedule: " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
        
    }

}
