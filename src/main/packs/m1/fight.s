Zwood
D野狼
