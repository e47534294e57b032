-- Sample rows for stubs/sql/pacs.sql: a device category and one peer, played by the folder @base/peers/peer1
-- (laid out like $STUDY_DATA). bin/taskd loads it after "SET @base='$TASKD_BASE';" where $CONF has no dotcom.cfg.
INSERT IGNORE INTO DeviceCategory (ID, NAME, PARENT, RESOURCENO) VALUES ('1', 'Servers', '-1', '4');
INSERT IGNORE INTO Target (ID, HOST, TYPE, CATEGORYID, RESOURCENO, RESOURCEDICOM, RESOURCEHTTP)
    VALUES ('peer1', CONCAT(@base, '/peers/peer1'), 'P', '1', '2', '1', '1');
