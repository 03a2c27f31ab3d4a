create table tb_map (
    id int identity primary key,
    name nvarchar(100),
    description nvarchar(255),
    longdesc nvarchar(1000),
    open247 nchar(1),
    open95 nchar(1),
    broken nchar(1),
    markertype nchar(1),
    status nchar(1),
    deviceid nvarchar(50)
);
