CREATE TABLE IF NOT EXISTS country (code VARCHAR(2) PRIMARY KEY, name VARCHAR(50), region VARCHAR(50));
MERGE INTO country KEY (code) VALUES
	('BR', 'Brazil', 'South America'),
	('CA', 'Canada', 'North America'),
	('DE', 'Germany', 'Europe'),
	('FR', 'France', 'Europe'),
	('IN', 'India', 'Asia'),
	('JP', 'Japan', 'Asia');
