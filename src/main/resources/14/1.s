:area = 14
2 东郊
3 /m,/tile.png
;t=0
8 5,10
5 r
<
:t = 0
7
>
