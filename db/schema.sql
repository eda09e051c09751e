-- Sample schema of eproject (PostgreSQL). db/setup.sh loads it anew into the database eproject.
DROP TABLE IF EXISTS bank_shop;
DROP TABLE IF EXISTS item;

CREATE TABLE bank_shop (
	shop_id    integer PRIMARY KEY,
	shop_name  varchar(50) NOT NULL,
	area       varchar(20) NOT NULL,
	sales      integer NOT NULL,
	pos_x      integer,
	pos_y      integer
);

INSERT INTO bank_shop VALUES (1, 'Jongno', 'north', 120, 10, 20);
INSERT INTO bank_shop VALUES (2, 'Haeundae', 'south', 80, 40, 90);
INSERT INTO bank_shop VALUES (3, 'Bupyeong', 'north', 95, 5, 30);
INSERT INTO bank_shop VALUES (4, 'Suseong', 'south', 60, 35, 70);
INSERT INTO bank_shop VALUES (5, 'Chungjang', 'south', 70, 15, 80);

CREATE TABLE item (
	seq_no  integer,
	code    varchar(20),
	name    varchar(50)
);

-- call path: an OUT varchar and an OUT refcursor
CREATE OR REPLACE FUNCTION shop_call(p_area varchar, OUT err_msg varchar, OUT shops refcursor) AS $$
BEGIN
	OPEN shops FOR SELECT shop_id, shop_name FROM bank_shop WHERE area = p_area ORDER BY shop_id;
	err_msg := 'SUCCESS';
END;
$$ LANGUAGE plpgsql;
