-- The task queue of the daemon ($TASKQUEUETBL, mellevex.taskd.MySQLStorage): one row per stored task.
-- Running tasks stay in the queue 'scheduled'. The collation is case-insensitive: queue names are
-- stored in lower case (Queue.getName()) and also looked up in upper case.
CREATE TABLE IF NOT EXISTS TaskQueue (
    TQNAME        VARCHAR(255) NOT NULL,   -- task name (format: mellevex.util.CreateTaskFile)
    TQQUEUE       VARCHAR(16)  NOT NULL,   -- scheduled, retry, failed, suspended, delay, future
    TQCONTENT     TEXT         NOT NULL,   -- task content
    TQSCRIPTNAME  VARCHAR(255),
    STYIUID       VARCHAR(128),
    TQPEER        VARCHAR(255),
    TQJOBID       VARCHAR(64),
    TQSUBJOBID    VARCHAR(128),
    TQTASKID      VARCHAR(64),
    TQPATIENTNAME VARCHAR(255),
    TQPATIENTID   VARCHAR(128),
    TQACCNO       VARCHAR(64),
    PRIMARY KEY (TQNAME),
    KEY (TQQUEUE),
    KEY (TQJOBID)
) DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;
