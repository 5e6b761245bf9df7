-- Tables of the sorter server's database commands (com.brameto.server.commands).
-- Safe to load again: every table is created only when it is missing.

CREATE TABLE IF NOT EXISTS tt_yunda_scanned_info (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	barcode VARCHAR(64),
	platId VARCHAR(32),
	slotsFlag VARCHAR(16),
	slots VARCHAR(255),
	recvSlotsDate VARCHAR(32),
	logicSlot VARCHAR(32),
	bussinessType VARCHAR(16),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_packet_on (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	barcode VARCHAR(64),
	carId VARCHAR(32),
	platId VARCHAR(32),
	plcId VARCHAR(64),
	slots VARCHAR(255),
	packetOnTime VARCHAR(32),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_barcode (barcode),
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_packet_on_count (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	countTime DATETIME,
	packetOnNum INT,
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_packet_off (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	barcode VARCHAR(64),
	carId VARCHAR(32),
	platId VARCHAR(32),
	platMode VARCHAR(32),
	obrNumber INT,
	destinationCode VARCHAR(255),
	droppedSlot INT,
	droppedTimeStamp VARCHAR(32),
	droppedErrorCode INT,
	bindUUID VARCHAR(64),
	plcId VARCHAR(64),
	interceptFlag INT,
	slotSource VARCHAR(32),
	logicSlot VARCHAR(32),
	plcDeflection INT,
	uploadFlag INT,
	resultBuffer VARCHAR(1024),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_packet_off_week (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	barcode VARCHAR(64),
	carId VARCHAR(32),
	platId VARCHAR(32),
	platMode VARCHAR(32),
	obrNumber INT,
	destinationCode VARCHAR(255),
	droppedSlot INT,
	droppedTimeStamp VARCHAR(32),
	droppedErrorCode INT,
	bindUUID VARCHAR(64),
	plcId VARCHAR(64),
	interceptFlag INT,
	slotSource VARCHAR(32),
	logicSlot VARCHAR(32),
	plcDeflection INT,
	uploadFlag INT,
	resultBuffer VARCHAR(1024),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_uploadFlag (uploadFlag),
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_complement (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	barcode VARCHAR(64),
	carId VARCHAR(32),
	platId VARCHAR(32),
	slots VARCHAR(255),
	cpFlag VARCHAR(16),
	sortMode VARCHAR(32),
	complementResult VARCHAR(16),
	complementTime VARCHAR(32),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_slot_bind (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	bindUUID VARCHAR(64),
	pipleLine VARCHAR(64),
	yundaSlotId VARCHAR(32),
	plcSlotId VARCHAR(32),
	plcAddress VARCHAR(64),
	packageNum INT,
	slotFlag VARCHAR(32),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	KEY idx_recordDate (recordDate)
);

CREATE TABLE IF NOT EXISTS tt_yunda_slot_pack LIKE tt_yunda_slot_bind;

CREATE TABLE IF NOT EXISTS tt_reg_code (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	regCode VARCHAR(64),
	recordDate DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);
