-- Tables of the command database that CommandView reads and writes, with the rows for the
-- pid-1 (flight computer) commands of station/commands.xml. Load into the database named by
-- db.name in config.props (see README.md).

CREATE TABLE command_sets (
	ID INT PRIMARY KEY,
	`offset` INT NOT NULL DEFAULT 0,
	name VARCHAR(255),
	start_time DATETIME,
	end_time DATETIME,
	sent TINYINT NOT NULL DEFAULT 0,
	sequential TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE command_types (
	id INT PRIMARY KEY,
	subsystem_num INT NOT NULL,
	command_num INT NOT NULL,
	name VARCHAR(255)
);

CREATE TABLE argument_types (
	id INT PRIMARY KEY,
	command_type_id INT NOT NULL,
	sort INT NOT NULL,
	name VARCHAR(255)
);

CREATE TABLE in_process_file_info (
	id INT AUTO_INCREMENT PRIMARY KEY,
	filenum INT NOT NULL,
	redundancy_percentage INT,
	part_size INT,
	command_id INT,
	command_args TEXT
);

CREATE TABLE active_commands (
	id INT AUTO_INCREMENT PRIMARY KEY,
	set_id INT NOT NULL,
	subsystem INT,
	command INT,
	arguments TEXT,
	runtime DATETIME
);

CREATE TABLE historic_download_fileparts (
	FILE_NUM INT NOT NULL,
	FILE_PART INT NOT NULL,
	FILE_TOT_PARTS INT NOT NULL,
	PRIMARY KEY (FILE_NUM, FILE_PART)
);

INSERT INTO command_types (id, subsystem_num, command_num, name) VALUES
	(1, 1, 5, 'Set FCPU Time'),
	(2, 1, 6, 'FCPU - Change Downlink Radio'),
	(3, 1, 7, 'Download DAP File Part'),
	(4, 1, 9, 'Downlink File');

INSERT INTO argument_types (id, command_type_id, sort, name) VALUES
	(1, 1, 1, 'Time'),
	(2, 2, 1, 'Downlink Radio (0 = SBAND, 1 = UHF)'),
	(3, 3, 1, 'FileNumber'),
	(4, 3, 2, 'From File Part'),
	(5, 3, 3, 'To File Part'),
	(6, 4, 1, 'Downlinked File Number'),
	(7, 4, 2, 'File Start Part'),
	(8, 4, 3, 'File End Part'),
	(9, 4, 4, 'Redundancy Percentage'),
	(10, 4, 5, 'File Part Size');
