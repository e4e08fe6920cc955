-- Tables of the dc3 SQL server's database that the db, flowermap and farmi transactions use.
-- The farmi tables are per SQL user: <user>_sensordata and <user>_sensorprops; here for the user dc3.

CREATE TABLE IF NOT EXISTS flowers (
	id INT AUTO_INCREMENT PRIMARY KEY,
	url VARCHAR(1024),
	thumb_url VARCHAR(1024),
	localpath VARCHAR(1024),
	thumb_localpath VARCHAR(45),
	mimetype VARCHAR(64),
	category INT,
	name VARCHAR(64),
	short_description_title VARCHAR(32),
	short_description VARCHAR(64),
	description_title VARCHAR(64),
	description VARCHAR(1024),
	created DATETIME,
	owner VARCHAR(45),
	longitude DOUBLE,
	latitude DOUBLE
);

CREATE TABLE IF NOT EXISTS dc3_sensordata (
	id INT AUTO_INCREMENT PRIMARY KEY,
	parent INT,
	sensor_id INT,
	timestamp DATETIME,
	temperature FLOAT,
	humidity FLOAT,
	dewpoint FLOAT,
	sensor_type INT,
	sensor_description VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS dc3_sensorprops (
	id INT AUTO_INCREMENT PRIMARY KEY,
	sensor_id INT,
	latitude FLOAT,
	longitude FLOAT,
	description VARCHAR(1024),
	image_url VARCHAR(2048),
	image_localpath VARCHAR(2048),
	sensor_data_table VARCHAR(512)
);
