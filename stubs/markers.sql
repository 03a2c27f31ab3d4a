insert into tb_map (name, description, longdesc, open247, open95, broken, markertype, status, deviceid) values
('park fountain', 'by the playground', 'cold water', 'Y', ' ', ' ', 'F', 'P', '0123456789abcdef'),
('station toilet', 'platform 1', 'key at the kiosk', ' ', 'Y', 'Y', 'T', 'A', 'fedcba9876543210'),
('parkrun start', 'saturday 8am', 'meet at the cafe', ' ', ' ', ' ', 'P', 'A', '0123456789abcdef');
