-- Sample rows for stubs/sql/pacs.sql: a device category and one peer, played by the folder @base/peers/peer1
-- (laid out like $STUDY_DATA). Run as: mariadb -e "SET @base='$TASKD_BASE'; source stubs/sample/devices.sql" <db>
INSERT IGNORE INTO DeviceCategory (ID, NAME, PARENT, RESOURCENO) VALUES ('1', 'Servers', '-1', '4');
INSERT IGNORE INTO Target (ID, HOST, TYPE, CATEGORYID, RESOURCENO, RESOURCEDICOM, RESOURCEHTTP)
    VALUES ('peer1', CONCAT(@base, '/peers/peer1'), 'P', '1', '2', '1', '1');
