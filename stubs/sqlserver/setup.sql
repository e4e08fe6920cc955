-- The database and SQL user the stand-in dc3 SQL server logs in with (see README).
CREATE DATABASE IF NOT EXISTS dc3;
CREATE USER IF NOT EXISTS 'dc3'@'localhost' IDENTIFIED BY 'dc3';
GRANT ALL PRIVILEGES ON dc3.* TO 'dc3'@'localhost';
