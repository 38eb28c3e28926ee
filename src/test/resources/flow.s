# A script for RulesTest: the labels it sets tell which lines ran.
setLabel 10 1

:start
setLabel 11 5
getLabel 11
if 5 five
setLabel 12 1
end

:five
setLabel 12 2
goto after

:after
setLabel 13 -7
toYESNO "continue?"
setLabel 14 1

:stop
setLabel 15 1
