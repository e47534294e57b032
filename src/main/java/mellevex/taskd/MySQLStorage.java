/*
 * Persists task queue entries as rows of one SQL table. Each row is keyed by queue name (TQQUEUE)
 * and task name (TQNAME) and tagged with job, subjob and task ids. Every method builds its SQL
 * text by string concatenation, takes a connection from IMEnv.getDB and runs one statement.
 * Try-with-resources closes the statement and result set, and the connection is not closed here.
 * Errors never propagate: they are logged and turned into a null, empty-string or false result.
 * fillInfoObjects reads the suspended and failed rows back and hands rebuilt TaskObjects to the
 * Taskd info collector.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MySQLStorage implements Storage {
    /**
     * Table name read once per instance from the TASKQUEUETBL environment setting; every query in
     * this class targets it, so the setting has to be available when the storage is built.
     */
    private String tableName=IMEnv.getEnv("TASKQUEUETBL");
    
    public MySQLStorage() throws SQLException{
    }
    

    
    @Override
    public String[] getTaskNamesFromQueue(Queue queue) {
        // outStr stays null if the query fails, so callers get null on error but an empty array
        // when the queue simply has no rows; with no ORDER BY, name order is whatever the database
        // returns.
        String query,outStr[]=null;
        query="SELECT TQNAME FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"'";
      try {
        Connection db=IMEnv.getDB(); 
        try (Statement stmt = db.createStatement();
                ResultSet rs=stmt.executeQuery(query)) {
            ArrayList<String> out=new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString("TQNAME"));
            }
            outStr=out.toArray(new String[out.size()]);
            
        }
        
      }
          catch (Exception ex) {
              Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
          }
    return  outStr;
    }

    @Override
    public boolean isTaskExists(Queue queue, String taskName) {
        // Returns false both when no row matches and when the query fails, so a database error
        // reads the same as a missing task.
        String query="SELECT 1 FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"' AND TQNAME='"+Helper.sqlEncode(taskName)+"'";
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement();
                ResultSet rs=stmt.executeQuery(query)) {
                return rs.next();
            }
                  
        }
          catch (Exception ex) {
              Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
              return false;
          }
        
    }
    
    @Override
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName) {
        // Renames and requeues the row in a single UPDATE, so there is no moment where the task
        // exists in neither queue or in both.
        String query="UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"', TQNAME='"+Helper.sqlEncode(toName)+"' WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(fromName)+"'";
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement()) {                
                // Success means exactly one row changed: zero rows (no such task) gives false, and
                // so does a match of several rows even though all of them were updated.
                int i=stmt.executeUpdate(query);
                return (i==1);
            }
            
        }
          catch (Exception ex) {
              Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
              return false;
          }     
    }

    @Override
    public boolean deleteTask(Queue fromQueue, String taskName) {
        // Existence is checked with a separate query first so a missing task returns false; once
        // it exists, true is returned whenever the DELETE runs, without looking at the affected
        // row count.
        if (isTaskExists(fromQueue,taskName)) {
            String query="DELETE FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(taskName)+"'";
            try {
                Connection db=IMEnv.getDB(); 
                try (Statement stmt = db.createStatement()) {
                    stmt.executeUpdate(query);
                    return true;
                }
            }
            catch (Exception ex) {
                Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
                return false;
            }            
        } else {
            return false;
        }
    }
    
    
    
    @Override
    public boolean delete(String jobid,String subjobid,String taskid,String exceptTasks) {
    // Always scoped to one job; a null subjobid leaves every subjob of that job in scope.
    String query="DELETE FROM "+tableName+" WHERE TQJOBID='"+Helper.sqlEncode(jobid)+"'";
        if (subjobid!=null) {
        query+=" AND TQSUBJOBID='"+Helper.sqlEncode(subjobid)+"'";
        }
        // A non-null taskid takes precedence and exceptTasks is then ignored; exceptTasks goes
        // into NOT IN unchanged, so it must already be a comma-separated list of quoted SQL values
        // such as '3','4'.
        if (taskid!=null) {
            query+=" AND TQTASKID='"+Helper.sqlEncode(taskid)+"'";
        } else if (exceptTasks!=null) {
            query+=" AND TQTASKID NOT IN( "+exceptTasks+" )";
        }
    Helper.DEBUG("storage delete query:"+query);
    
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement()) {
                // True means the statement ran, not that any row was deleted.
                stmt.executeUpdate(query);
                return true;
            }
        }
        catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
            return false;
        }     
        
        
    }

    @Override
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue) {
        // Same job, subjob and task filtering as delete, with the target queue written to every
        // matched row.
        String query="UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"' WHERE TQJOBID='"+Helper.sqlEncode(jobid)+"'";
        if (subjobid!=null) {
        query+=" AND TQSUBJOBID='"+Helper.sqlEncode(subjobid)+"'";
        }
        if (taskid!=null) {
            query+=" AND TQTASKID='"+Helper.sqlEncode(taskid)+"'";
        } else if (exceptTasks!=null) {
            query+=" AND TQTASKID NOT IN( "+exceptTasks+" )";
        }
        // fromQueues, when given, limits the move to rows currently in those queues and is
        // inserted verbatim, so it must be a ready SQL list of quoted queue names.
        if (fromQueues!=null) {
            query+=" AND TQQUEUE IN( "+fromQueues+" )";
        }
       
        Helper.DEBUG("storage suspend query:"+query);

        
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
                return true;
            }
        }
        catch (Exception ex) {
            // Errors here go through Helper.defaultCatch rather than the ERRORLOG call the other
            // methods use.
            Helper.defaultCatch(ex);
            return false;
        }         
        
    }

    @Override
    public String readTask(Queue fromQueue, String taskName) {
        String query;
        query="SELECT TQCONTENT FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+Helper.sqlEncode(taskName)+"'";
      try {
        Connection db=IMEnv.getDB(); 
        try (Statement stmt = db.createStatement();
                ResultSet rs=stmt.executeQuery(query)) {
            // Only the first matching row is read; if TQCONTENT is SQL NULL, getString returns
            // null and that null is returned, not the empty string below.
            if (rs.next()) {
                return rs.getString("TQCONTENT");
            }
        }        
      }
      catch (Exception ex) {
              Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
      }
      // Reached when no row matched or the query threw: both are logged and return an empty
      // string, which callers cannot tell apart from a task whose stored content is empty.
      Helper.ERRORLOG("Content is empty for task (orig):"+taskName+" Q:"+fromQueue);
      return "";
      
    }

    @Override
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer,String jobid,String subjobid,String taskid,String pname,String pid,String accno){
        // Only these three optional columns are defaulted to empty strings; the remaining values
        // are passed to sqlEncode exactly as given.
        if (scriptName==null) scriptName="";
        if (studyUID==null) studyUID="";
        if (peer==null) peer="";
        
        String query="INSERT INTO "+tableName+
                " (TQQUEUE, TQNAME, TQCONTENT, TQSCRIPTNAME, STYIUID, TQPEER, TQJOBID, TQSUBJOBID, TQTASKID, TQPATIENTNAME, TQPATIENTID, TQACCNO) "+
                "VALUES ('"+queue.getName()+"', '"+Helper.sqlEncode(taskName)+"', '"+Helper.sqlEncode(content)+"', '"+Helper.sqlEncode(scriptName)+"', '"+
                Helper.sqlEncode(studyUID)+"', '"+Helper.sqlEncode(peer)+"', '"+Helper.sqlEncode(jobid)+"', '"+Helper.sqlEncode(subjobid)+"', '"+
                Helper.sqlEncode(taskid)+"', '"+Helper.sqlEncode(pname)+"', '"+Helper.sqlEncode(pid)+"', '"+Helper.sqlEncode(accno)+"')";
        Helper.DEBUG("addTask insert query:"+query);

        try {
            Connection db=IMEnv.getDB();
            try (Statement stmt = db.createStatement()) {
                stmt.executeUpdate(query);
            }
        }
        catch (Exception ex) {
            Helper.ERRORLOG("NewTaskd.MySQLStorage",Helper.toString(ex));
            return false;
        }
        // True once executeUpdate returns without throwing.
        return true;
    }
    
    @Override
    public boolean modifyContent(String taskName, String content){
        // Matches on task name alone across every queue, so a name present in two queues is a
        // multi-row match.
        String query="UPDATE "+tableName+" SET TQCONTENT='"+Helper.sqlEncode(content)+"' WHERE TQNAME='"+Helper.sqlEncode(taskName)+"'";        
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement()) {
                // True only when exactly one row was updated; zero or several matches return
                // false.
                int i=stmt.executeUpdate(query);
                return (i==1);
            }
        }
          catch (Exception ex) {
              Helper.ERRORLOG("NewTaskd.MySQLStorage(modifyContent)",Helper.toString(ex));
              return false;
          }
     
    }
        
    public boolean fillInfoObjects(){
        // Loads only rows in the SUSPENDED or FAILED queues; the Queue constants become text by
        // string concatenation, so their string form must equal the stored TQQUEUE value.
        String query="SELECT * FROM "+tableName+" WHERE TQQUEUE='"+Queue.SUSPENDED+"' OR TQQUEUE='"+Queue.FAILED+"'";
        Helper.DEBUG("query:"+query);
        
        try {
            Connection db=IMEnv.getDB(); 
            try (Statement stmt = db.createStatement();
                ResultSet rs=stmt.executeQuery(query)) {
                while (rs.next()) {
                    String taskName=rs.getString("TQNAME");
                    String content=rs.getString("TQCONTENT");
                    String queue=rs.getString("TQQUEUE");
                            
                    // Rows with a null name, content or queue are logged and skipped rather than
                    // ending the scan.
                    if (taskName!=null && content!=null && queue!=null){           
                    TaskObject to=Taskd.createTaskObjectFromName(taskName);
                    // Parse failures are only logged; the task object is still added to the info
                    // collector below, possibly only partly filled.
                    try{
                        to.loadFromTaskContent(content);
                        to.generateTaskSpecificData();		
                     }catch(Throwable ex){
                        Helper.defaultCatch(ex);	
                     }
                      
                        
                        try {
                            // The stored queue text is upper-cased before Queue.valueOf, so a row
                            // stored as failed maps to FAILED; any failure here, such as a name
                            // valueOf rejects, skips just this row.
                            Taskd.getInfoCollector().addTask(to, Queue.valueOf(queue.toUpperCase()));
                        } catch (Throwable th) {
                            Helper.ERRORLOG("Couldn't add to infocollector this task:"+to.getActFileName()+" error was:"+Helper.throwable2String(th)); 
                        }       
                    }
                    else{
                        Helper.ERRORLOG("something is null! taskName: "+taskName+" content: "+content+" queue: "+queue);
                    }
                }
            }
        }
        catch (Throwable ex) {
            Helper.defaultCatch(ex);
            // False only when the query itself fails; per-row errors above still end in true.
            return false;
        }
        
        return true;
    }
    

}
