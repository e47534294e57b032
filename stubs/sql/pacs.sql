-- Stand-in for the PACS host's database: only the tables and columns that taskd's cases and the stand-ins read or write.
-- Field IDs of IMBaseFieldManagerImpl: PANM=PNAME PAID=PID ACCN=ACCNO (Dcstudy), DCID=ID DCNA=NAME DCPA=PARENT DCRN=RESOURCENO (DeviceCategory).

-- Studies; MAINST < 0 is an order, Dcstudy_D='yes' a deleted study, FOLDER='' a study not in a folder.
CREATE TABLE IF NOT EXISTS Dcstudy (
    STYIUID     VARCHAR(64)  NOT NULL PRIMARY KEY,
    PNAME       VARCHAR(255),
    PID         VARCHAR(64),
    ACCNO       VARCHAR(64),
    MODALITY    VARCHAR(64),
    MAINST      INT          NOT NULL DEFAULT 0,
    FOLDER      VARCHAR(255) NOT NULL DEFAULT '',
    Dcstudy_D   VARCHAR(3)   NOT NULL DEFAULT 'no',
    THEDATETIME DATETIME,
    RCVDATETIME DATETIME,
    MINSOPIUID  VARCHAR(64)  NOT NULL DEFAULT '',
    DERIVED     VARCHAR(8)   NOT NULL DEFAULT 'no',
    RETRIEVED   VARCHAR(3)   NOT NULL DEFAULT 'no'
);

-- Objects (files) of a study; shares only STYIUID with Dcstudy (UpdateKeyImages joins them naturally).
CREATE TABLE IF NOT EXISTS Dcobject (
    STYIUID VARCHAR(64)  NOT NULL,
    SERIUID VARCHAR(64),
    SOPIUID VARCHAR(64),
    FNAME   VARCHAR(255) NOT NULL,
    PRIMARY KEY (STYIUID, FNAME)
);

-- Known devices: a device is a row here; HOST is where the peer is (here: its folder on this machine).
CREATE TABLE IF NOT EXISTS Target (
    ID               VARCHAR(64)  NOT NULL PRIMARY KEY,
    HOST             VARCHAR(255),
    TYPE             VARCHAR(8),
    CATEGORYID       VARCHAR(64),
    RESOURCENO       VARCHAR(16),
    RESOURCEDICOM    VARCHAR(16),
    RESOURCEHTTP     VARCHAR(16),
    RESOURCEREG      VARCHAR(16),
    RESOURCEDBASEREG VARCHAR(16)
);

-- Device categories, a tree by PARENT (-1: top).
CREATE TABLE IF NOT EXISTS DeviceCategory (
    ID         VARCHAR(64) NOT NULL PRIMARY KEY,
    NAME       VARCHAR(255),
    PARENT     VARCHAR(64) NOT NULL DEFAULT '-1',
    RESOURCENO VARCHAR(16)
);

-- Services of devices (SERVICE='ComU': storage commitment user).
CREATE TABLE IF NOT EXISTS DeviceService (
    DEVICE  VARCHAR(64) NOT NULL,
    SERVICE VARCHAR(16) NOT NULL,
    PRIMARY KEY (DEVICE, SERVICE)
);

-- Reports, by the study they belong to.
CREATE TABLE IF NOT EXISTS Report (
    SRCSTUDY VARCHAR(64) NOT NULL
);
