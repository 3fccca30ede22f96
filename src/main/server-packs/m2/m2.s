H正在加载
3/m2.map,/t2.p
02,2
I
