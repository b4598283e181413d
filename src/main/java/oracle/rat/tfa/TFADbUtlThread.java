package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This is main TFA DDU thread ..
 * This thread reads tfactldbutlschedlist.xml file to determine
 * frequencies of data collections.
 * 
 * This thread reads tfactldbutlprofiles.xml to understand
 * various profiles to be collected. 
 * 
 * Lastly this thread run collection profiles
 * that are due
 * 
 *
 */

public class TFADbUtlThread extends Thread {
	
	/**
	 * Set by stopThread() or by an interrupt of a sleep, and read at the top of each pass and by
	 * the schedule-read waits, so a stop takes effect after the current pass or wait finishes.
	 */
	private volatile boolean stopThread = false;	
	private Date lastRun = null;
	/**
	 * Seconds between polls of the readtfactldbutlschedule action state; the default 30 gives 30 *
	 * 1000 = 30,000 ms per poll.
	 */
	private int freq = 30;
	
	public void run(){
	
		Thread.currentThread().setName("TFADbUtlThread");
		
		// 30 * 1000 = 30,000 ms of delay after the schedule read, before the first checker pass.
		long timeBeforeRestart = 30 * 1000; //milisec set to 30 secs
		// 5 * 60 * 1000 = 300,000 ms between checker passes, so a due schedule can start up to
		// five minutes after its next run time.
		long interval = 5 * 60 * 1000; // interval 5 mins in milisec - now we have to wait 5 mins before making another round of check of scheduled
		boolean readTfactlddpSchedCompleted = false;
		// Starts true so that a COMPLETE action found at startup is set back to REQUESTED once,
		// forcing a fresh read even when it finished within the last 12 hours.
		boolean needsRefresh = true;
		
	
		Document doc = null;
				
		LogFile.writeLog("TFADbUtlThread : initial setup ...");
		
		// Declared outside the loop and keyed as "categoryid:commandid"; for example categoryid
		// "a" and commandid "b" give the key "a:b".
		String categoryid = null, commandid = null;
		// Load Profiles from tfactldbutlprofiles.xml at the beginning
		try {
			String profileURI = null;
			File profilesFile = null;		

			profileURI = Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlprofiles.xml";		
			profilesFile = new File(profileURI);							
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(profilesFile);
			doc.getDocumentElement().normalize();
			NodeList dduProfiles = doc.getElementsByTagName("dduprofile");
			
			for (int temp = 0; temp < dduProfiles.getLength(); temp++) {
				// will read each category predefined profiles
				// and respective supported members(profiles)				
				// and build a global hash
				List profMembersArray = new ArrayList(); // list to hold profiles for each category/profile
				Node nNode = dduProfiles.item(temp);
				// Child nodes include whitespace text nodes; only element children are taken as
				// members below.
				NodeList nList = nNode.getChildNodes();
			   
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                     Element aProfile = (Element) nNode;
                     // get Attribute(s) of ddprofile
                     categoryid = aProfile.getAttribute("categoryid");
                     commandid = aProfile.getAttribute("commandid");
				}
                
                // now read all the child commandids into the profile member list
                for (int i = 0; i < nList.getLength(); i++) {
                	Node childNode = nList.item(i);
                	if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                		Element dduprofile = (Element) childNode;
                		profMembersArray.add(dduprofile.getAttribute("commandid"));
                		Output.printTrace("TFADbUtlThread profile, adding to profMembersArray commandid : " 
                				+ dduprofile.getAttribute("commandid"),3);
                	}
                }
                // store profile members in dbUtlProfilesList
                Global.dbUtlProfilesList.put(categoryid + ":" + commandid,profMembersArray);
                Output.printTrace("TFADbUtlThread profile, categoryid+commandid : " 
                		+ categoryid + ":" + commandid,3);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Load schedules from tfactldbutlschedlist.xml at the beginning  
		
		try {
			// declare variables
			String type,sched_name,frequency,freqUnits = null;
			File schedFile = null;
			
			String schedfileURI = Properties.tfaHome + File.separator + "resources" + File.separator + "tfactldbutlschedlist.xml";		
			schedFile = new File(schedfileURI);			
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(schedFile);
		 	doc.getDocumentElement().normalize();
			NodeList schedules = doc.getElementsByTagName("timecategory");
			
			Element schedEntry = null;
			
			for (int temp = 0; temp < schedules.getLength(); temp++) {
				// read each time category with its frequency and units
				Node nNode = schedules.item(temp);
			   
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                	schedEntry = (Element) nNode;
                    // get Attribute(s) of timecategory
                    sched_name = schedEntry.getAttribute("name");
                    frequency = schedEntry.getAttribute("frequency");
                    freqUnits = schedEntry.getAttribute("frequnits");
                    // A non-numeric or empty frequency throws here, and because the catch is
                    // outside the loop, the remaining timecategory entries are not loaded.
                    Double frequ = new Double(frequency);                    
            		// Keyed by timecategory name and holding a Double frequency with a String
            		// unit; a repeated name replaces the earlier entry.
            		Global.dbUtlSchedList.put(sched_name,new TFADbUtlTimeList(frequ,freqUnits));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//First check for readtfactldbutlschedule action, create otherwise
		while (readTfactlddpSchedCompleted == false && stopThread == false) {
			List<Action> readtfactlddpSchedreq = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);
			List<Action> readtfactlddpSchedcomp = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
			
			Output.printTrace("TFADbUtlThread : Actions requested " + readtfactlddpSchedreq.size(),3);				
			Output.printTrace("TFADbUtlThread : Actions completed " + readtfactlddpSchedcomp.size(),3);				

			// If no action found in the current or requested state create a new readtfactldbutlschedule action
			if (readtfactlddpSchedreq.size() == 0 && readtfactlddpSchedcomp.size() == 0) {                               
                // Created only when no action exists in either state; this loop then polls until
                // it shows as COMPLETE.
                Action nextschedAction = new Action("readtfactldbutlschedule",
                                          "localhost",
                                          "TFADbUtlThread",
                                          "");
                nextschedAction.store();		     
				Output.printTrace("TFADbUtlThread : Creating new action readtfactldbutlschedule, waiting for completion...",3);
			}
			else if (readtfactlddpSchedcomp.size()>= 1) {
					 Action readAction = readtfactlddpSchedcomp.get(0);							
					 // if job is complete now check if it's been more than 12 hrs since completion
					 // if it isn't then don't run the job, otherwise request it again
					 Date actionCompleteTime = readAction.getActionCompleteTime();
					 Calendar cal = Calendar.getInstance();
					 cal.setTime(actionCompleteTime);
					 // For example, completion at 08:00 gives a check time of 20:00; the read is
					 // accepted until then.
					 cal.add(Calendar.HOUR, 12);
					 Date actionCompleteTimeCheck = cal.getTime();
					 Date currentstamp = new Date();
				
					 Output.printTrace("TFADbUtlThread : current time " + currentstamp.toString(),3);
					 Output.printTrace("TFADbUtlThread : actionCompleteTime " + actionCompleteTime.toString(),3);
					 Output.printTrace("TFADbUtlThread : actionCompleteTimeCheck " + actionCompleteTimeCheck.toString(),3);
		
					 // if last action is within 12 hrs and already refreshed, we don't need to redo it
					 if((actionCompleteTimeCheck.compareTo(currentstamp) > 0) && (needsRefresh==false)) {
						 if(actionCompleteTimeCheck.compareTo(currentstamp) > 0) {
							 readTfactlddpSchedCompleted = true;
							 Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed.",3);
							 continue;
						 }
					 }
					 else {
						 // Reached when the completion is older than 12 hours or no refresh has
						 // been requested yet; clearing needsRefresh lets the next COMPLETE within
						 // 12 hours end the loop.
						 Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule needs to be refreshed.",3);
					     readAction.setActionStatus("REQUESTED");	
					     readAction.store();			     
						 needsRefresh=false;
					 }
			}
			try {
		        // An interrupt here stops the thread; the wait loop ends once stopThread is set.
		        Thread.sleep(freq * 1000);
		    } 
		    	catch (InterruptedException e) {
					Output.printTrace("Caught Interrupt Signal in TFADbUtlThread",3);
					stopThread = true;
			}
		}
		
		LogFile.writeLog("TFADbUtlThread : Action readtfactldbutlschedule completed.");		
		
		// The next forced schedule read is 12 hours after this startup read completes.
		Date nextrefreshstamp = new Date(); // now find next schedule
		Calendar cal = Calendar.getInstance();
		cal.setTime(nextrefreshstamp);		
		
		// set next refresh to 12 hours from current date
		cal.add(Calendar.HOUR, 12);
		nextrefreshstamp = cal.getTime();
		
		LogFile.writeLog("TFADbUtlThread : Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");
		
		Output.printTrace("TFADbUtlThread sleep begin",3);
		
		try {
			// Sleep thread for some time before it actually starts
			Thread.sleep(timeBeforeRestart);
		} catch (InterruptedException e) {
			Output.printTrace("Caught Interrupt Signal in TFADbUtlThread",3);
			// An interrupt during this delay stops the thread before any checker pass runs.
			stopThread = true;
		} catch (Exception e) {
			Output.print("Exception in TFADbUtlThread" + e.getMessage());
			e.printStackTrace();
		}
		Output.printTrace("TFADbUtlThread sleep end",3);
		while (!stopThread) {			
			try {
					                
				lastRun = new Date();
				
				// code to check and run profiles					
				Date currentstamp = new Date();							
				Output.printTrace("TFADbUtlThread Ticker begin",3);
					
				try {

					// On schedule, set previous action to requested
					if (nextrefreshstamp.compareTo(currentstamp) <= 0) {							
						boolean completed = false;
						// Get all the completed actions for readtfactldbutlschedule
						List<Action> readtfactlddpSchedcomp = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);		
						// If no action is COMPLETE, get(0) throws and the pass ends in the general
						// catch below.
						Action lastAction = readtfactlddpSchedcomp.get(0);
						// set one to requested					
						lastAction.setActionStatus("REQUESTED");	
						lastAction.store();
						// but first need to wait for completion of this action
						while (completed == false && stopThread == false) {
							readtfactlddpSchedcomp = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
							Output.printTrace("TFADbUtlThread : Actions completed " + readtfactlddpSchedcomp.size(),3);	
							if (readtfactlddpSchedcomp.size()>= 1) {
								completed = true;
								Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed refresh.",3);
							}
							try {
								Thread.sleep(freq * 1000);
							} catch (InterruptedException e) {
								Output.printTrace("Caught Interrupt Signal in TFADbUtlThread",3);
								stopThread = true;
							}
						}
						// set this to current time + 12 hrs
						nextrefreshstamp = new Date(); // now find next schedule
						cal = Calendar.getInstance();
						cal.setTime(nextrefreshstamp);												
						cal.add(Calendar.HOUR, 12);
						nextrefreshstamp = cal.getTime();
					}
								
					List<?> schedCol = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();								
									
					for (int i=0; i<schedCol.size(); i++){
						
						TFADbUtlSchedule aSched = (TFADbUtlSchedule) schedCol.get(i);
						String schedType = aSched.getType();
						String profName = aSched.getCategoryId();
						String profCmdId = aSched.getCommandId();
						String profSched = aSched.getTimeCategory();
						Output.printTrace("TFADbUtlThread schedule entity " + schedType + ":" + profName + ":" 
								+ profCmdId + ":" + profSched ,3);
				
						// A time category missing from the schedule file gives null here, and the
						// pass ends in the general catch, which waits for the next pass.
						TFADbUtlTimeList schedDetails = Global.dbUtlSchedList.get(profSched);
						double schedfreq = ((Double) schedDetails.getFrequency()).doubleValue();
						String schedfrequnit = (String) schedDetails.getFreqUnits();
					
						Date aProfile_lastRun = aSched.getLastRun();
						int freqinSeconds = 0;
										
						// A schedule seen for the first time is stored with now as its last run,
						// so its first run comes one full period later.
						if (aProfile_lastRun == null) {
							// create an entry with current date - and let it stay for next batch
							aProfile_lastRun = new Date();
							TFADbUtlScheduleManager.addTFADbUtlSchedule(schedType,profName,profCmdId,profSched,aProfile_lastRun);	
						}
				
						// Examples: 1.5 "hour" gives 5400 s, 0.5 "min" gives 30 s, 2 "day" gives
						// 172800 s; an unknown unit is taken as seconds.
						if (schedfrequnit.equalsIgnoreCase("min")){
							freqinSeconds = (int) Math.round (schedfreq*60);   
						}
						
						else if (schedfrequnit.equalsIgnoreCase("hour")){
							freqinSeconds = (int) Math.round (schedfreq*3600);   
						}
						else if (schedfrequnit.equalsIgnoreCase("day")){
							freqinSeconds = (int) Math.round (schedfreq*3600*24);   
						}
						else { // default is secs
							freqinSeconds = (int) Math.round (schedfreq);   
						}
						
						Date nextrunstamp; 
						Calendar callog = Calendar.getInstance();
						callog.setTime(aProfile_lastRun);
						// The next run time is the last run plus freqinSeconds.
						callog.add(Calendar.SECOND, freqinSeconds);					
						nextrunstamp = callog.getTime();
						Output.printTrace("TFADbUtlThread Record : " + profName + " " + profCmdId + " " + schedfreq + 
						" " + schedfrequnit + " " + aProfile_lastRun.toString(),3);
			
						Output.printTrace("TFADbUtlThread Next run schedule " + nextrunstamp.toString(),3);				
						Output.printTrace("TFADbUtlThread Current date      " + currentstamp.toString(),3);
						
						// Check to see if this profile be invoked, current date greater than nextrunstamp?
						if(currentstamp.compareTo(nextrunstamp) > 0 ){
							// now run the command

										
							String perlexe = Properties.perlexe;
					
							List profMembers = new ArrayList();
							// if schedtype is profile then check in profiles object; a profile
							// missing from the profiles file has no members to run
							if (schedType.equalsIgnoreCase("profile")) {
								profMembers = Global.dbUtlProfilesList.getOrDefault(profName + 
										":" + profCmdId, profMembers);
								
							}							
							else {
								profMembers.add(profCmdId);								
							}
							
							Iterator profMembersItr = profMembers.iterator();
							
							while (profMembersItr.hasNext()) {
								String profMember = (String) profMembersItr.next();
								Output.printTrace("TFADbUtlThread, profile for loop " + profMember,3);
								// For example: "<perlexe> <tfaHome>/bin/tfactl.pl <categoryid>
								// <member>".
								String tfactlCommand = perlexe + " " + Properties.tfaHome 
										+ File.separator + "bin"
										+ File.separator + "tfactl.pl" + " " 
										+ profName + " " + profMember;
								Output.printTrace("TFADbUtlThread, tfactlCommand : " + tfactlCommand,3);	
				
								Output.printTrace("TFADbUtlThread Record " + profName + " " + profCmdId +
										" needs to be refreshed ",3);
								// The last run is stored before the command executes, so a failed
								// or timed-out command still counts as run until the next period.
								TFADbUtlScheduleManager.addTFADbUtlSchedule(schedType,profName,profCmdId,profSched,new Date());
				
								// Each command is limited to 30 seconds.
								String retVal = ExecUtil.execCommand(tfactlCommand, 30L,TimeUnit.SECONDS);
								Output.printTrace("TFADbUtlThread callable retVal: " + retVal,3);

								// An output line "JsonFile to generate <path>" yields <path> in
								// group 1; every matching line is processed, and jsonFile keeps
								// the last one.
								Pattern pattern = Pattern.compile("JsonFile to generate (.*)");							
								Matcher matcher;
								String jsonFile = "none";
								String[] outputL = retVal.split("\\r?\\n");
								
								for(String line: outputL) {
									matcher = pattern.matcher(line);								    

								    if (matcher.find()) {
								    	jsonFile = matcher.group(1);								    			    	
								        
								        List<String> jsonlines = JSONUtil.jsonFileToList(jsonFile);								        
								        
								        Iterator<String> jsonLinesItr = jsonlines.iterator();
								        while (jsonLinesItr.hasNext()){
								        	String record = jsonLinesItr.next();
								        	// fix for spaces between quote and next letter
									     	record = record.replaceAll("\" ", "\"");
								        	// must be a valid jsonObject before continuing
							        		boolean isJSONValid = JSONUtil.isJSONValid(record);
							        		if (isJSONValid == true) {												
										        HashMap jsonFields = JSONUtil.getJSONFields(record);
										        Iterator jsonFieldsItr = jsonFields.keySet().iterator();												        
										        String key = null;
										        while (jsonFieldsItr.hasNext()) {
										        	key = (String) jsonFieldsItr.next();
										        	Output.printTrace("TFADbUtlThread entry : " + key + " " + 
										        			(String) jsonFields.get(key),3);
										        }
										        // for server category start handling here												        
										        Boolean needIndexing = true;
										        // containsValue matches these category names in any
										        // field's value, not under one fixed key.
										        if (jsonFields.containsValue("server") || jsonFields.containsValue("server_ospackages") ||
										        		jsonFields.containsValue("server_osparameter")) {
										        	String data_type = "";
										        	String keyname = "";
										        	HashMap queryFields = new HashMap();
										        	
										        	if (jsonFields.containsValue("server")) {
										        		data_type = "server";
												        keyname = (String) jsonFields.get("hostname"); // case of server
												        queryFields.put("domainname",jsonFields.get("domainname"));
												        queryFields.put("osname",jsonFields.get("osname"));														        
												        queryFields.put("osversion",jsonFields.get("osversion"));
										        	}
										        	else if (jsonFields.containsValue("server_ospackages")) {
													    data_type = "server_ospackages";
													    keyname = (String) jsonFields.get("package");
													    queryFields.put("package",keyname);	
										        	}
										        	else if (jsonFields.containsValue("server_osparameter")) {
													    data_type = "server_osparameter";
													    keyname = (String) jsonFields.get("name");
													    queryFields.put("name", jsonFields.get("name"));
													    
											        	// A server_osparameter record without a "value"
											        	// field throws here and ends the pass.
											        	queryFields.put("value", ((String) jsonFields.get("value")).trim());
										        	}
										        	
										        	queryFields.put("data_type",data_type);	 
											        queryFields.put("hostname",jsonFields.get("hostname"));	
												        
										        		// When an entry exists, the record is not indexed
										        		// again; for an OS parameter, the current value is
										        		// kept as previous_value.
										        		if (TFADbUtlHelper.existsIndexEntry(queryFields) 
										        				== true) {
										        			
										        			needIndexing = false;
										        			
												        	Output.printTrace("TFADbUtlThread index entry found for " 
												        + data_type + " : " + keyname,3);
											        // need to supply previous_value for server_osparameter to index
													    if (jsonFields.containsValue("server_osparameter")) {
														    jsonFields.put("previous_value", ((String) jsonFields.get("value")).trim());
													    }
													    
												        }
										        		else if (jsonFields.containsValue("server_osparameter")) {
													    	// if it's an osparam get the value for that entry per latest
														    queryFields.put("value", "");
														    List restDetails = TFADbUtlHelper.getIndexEntry(queryFields, true);
															if (restDetails != null) {
																try {
																	jsonFields.put("previous_value",
																			((String) ((HashMap) restDetails.get(0)).get("value")).trim());
																} catch (Exception e) {
																	jsonFields.put("previous_value","null");	
																}
															}
															else {
																// if something wrong just put nulls
																jsonFields.put("previous_value","null");
															}
													    }
										        	}
										        	 
												// This is checked separately from the server
												// categories above; disk and network records get one
												// resource-level entry and then a score cascade.
												if (jsonFields.containsValue("server_disk") 
												    		|| jsonFields.containsValue("server_network")) {
										        	String keyname = "";
										        	String data_type = "";
										        	if (jsonFields.containsValue("server_disk")) {
										        		keyname = "filesystem";
										        		data_type = "server_disk_resource";
										        	}
										        	else if (jsonFields.containsValue("server_network")) {
												        keyname = "interface";
												        data_type = "server_network_resource";
										        	}
										        	
										        	HashMap queryFields = new HashMap();
										        	HashMap indexFields = new HashMap();
										        	
												    queryFields.put("data_type",data_type);
													queryFields.put("hostname",jsonFields.get("hostname"));
													queryFields.put("keyname",keyname);
													queryFields.put("keyvalue",jsonFields.get(keyname));
													
													// check for the index entry at resource level
													Iterator queryFieldsItr = queryFields.keySet().iterator();												        												        													        
											        while (queryFieldsItr.hasNext()) {
											        	key = (String) queryFieldsItr.next();
											        	Output.printTrace("TFADbUtlThread queryFields : " + key + " " + 
											        			(String) queryFields.get(key),3);
											        }
																													        
										        		if (TFADbUtlHelper.existsIndexEntry(queryFields) 
										        				== true) {

												        	Output.printTrace("TFADbUtlThread index entry found for " 
												        + (String) jsonFields.get(keyname),3);
												        }
										        		else {
												        	Output.printTrace("TFADbUtlThread index entry does not exists for "
												        		+ (String) jsonFields.get(keyname),3);
												        	
												        	// add index entry at resource level
												        	indexFields.put("data_type",data_type);
															indexFields.put("hostname",jsonFields.get("hostname"));
															indexFields.put("keyname",keyname);
															indexFields.put("keyvalue",jsonFields.get(keyname));
															indexFields.put("status","enabled"); // enabled by default
															
															TFADbUtlHelper.indexFields(indexFields);
															int maxFactor = 0;
															String updopr = "insert";
															String jsonrecord = "";
															
															// cascade update of the score through the parent data types
													
													if (data_type.equalsIgnoreCase("server_disk_resource")) {
														// set data type and maxFactor
														data_type = "server_disk";
														// The disk score uses maxFactor 10, and the network
														// score below uses 20.
														maxFactor = 10;
												    }
													else if (data_type.equalsIgnoreCase("server_network_resource")) {
														data_type = "server_network";
														maxFactor = 20;
													}			
												
													String splitKey = "";
													
													String hostname = (String) jsonFields.get("hostname");	
														
													splitKey = data_type + "_currscore";
													
													// follow dbUtlScoreHash until it reaches "done"
													while ((splitKey.equalsIgnoreCase("done")) == false) {																			
														TFADbUtlHelper.updateCurrScore(hostname,updopr,maxFactor,splitKey,"");
														splitKey=Global.dbUtlScoreHash.get(splitKey);
													}
														
														
																        		}															
													}
										        
												if (needIndexing == true) {
												
													// The indexer under outputDir/index is created on
													// first use, and its writer is reopened if it was
													// closed.
													if (IndexGlobals.dataIndexer == null) {
                                                        String indexDirectory = Properties.outputDir
                                                                                + File.separator + "index";

                                                        IndexGlobals.dataIndexer = new TFAIndexer(
                                                                        Properties.tfaHome, indexDirectory);
													}
													if (IndexGlobals.dataIndexer.getIndexWriter() != null && !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) { 
														IndexGlobals.dataIndexer.setIndexWriter();
													}													
													TFADbUtlHelper.indexFields(jsonFields);
													Output.printTrace("TFADbUtlThread, indexed record : " + record,
                                                            3);
												}
												else {
													Output.printTrace("TFADbUtlThread, record already exists : " + record,
                                                            3);
												}
												}
							        		else {
											        		Output.printTrace("TFADbUtlThread, not a valid json record : "
                                                        + record, 3);								                     
							        		}
								        }
								    }
								   
								    Output.printTrace("TFADbUtlThread, line : " + line,3);
								}
								Output.printTrace("TFADbUtlThread, jsonFile : " + jsonFile,3);
								try {	
									// delete the file
									Files.deleteIfExists(new File(jsonFile).toPath());									
								} catch(Exception e) {
									Output.print("Exception in TFADbUtlThread " + e.getMessage() + " when deleting " + jsonFile);
								}

							}							
						} 
					}			
				}
			    catch (DatabaseException e) {
					Output.printTrace("Caught DatabaseException in TFADbUtlThread",3);
			   }								
										
				Thread.sleep(interval);				
				Output.printTrace("TFADbUtlThread Ticker end",3);
			}
			catch (InterruptedException interruptException) {
				Output.printTrace("Caught Interrupt Signal in TFADbUtlThread",3);
				stopThread = true;
			}
			catch (Exception ex) {
				Output.print("Exception in TFADbUtlThread : " + ex.getMessage());
				ex.printStackTrace();
				// A failed pass waits for the next one like any other.
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					Output.printTrace("Caught Interrupt Signal in TFADbUtlThread",3);
					stopThread = true;
				}
			}			
		}
	}
	
	/**
	 * This does not interrupt a sleep; the loop sees the flag at its next check.
	 */
	public void stopThread() {
		stopThread = true;
	}

	/**
	 * Seconds between action-state polls; read at each sleep, so a change applies to the next
	 * poll.
	 */
	public void setFreq(int freq) {
		this.freq = freq;
	}

	public int getFreq() {
		return freq;
	}

	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}

	public Date getLastRun() {
		return lastRun;
	}
	

    public static void main(String[] args) {
        Properties.getInstance(args[0]);
        new TFADbUtlThread().start();
    }
}
