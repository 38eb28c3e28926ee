# The levels: "main" starts the level that getLevels answers (0 to 19).
# Arguments are pushed in order and the commands read them last-first.
:main
getLevels
if 0 l1
getLevels
if 1 l2
getLevels
if 2 l3
getLevels
if 3 l4
getLevels
if 4 l5
getLevels
if 5 l6
getLevels
if 6 l7
getLevels
if 7 l8
getLevels
if 8 l9
getLevels
if 9 l10
getLevels
if 10 l11
getLevels
if 11 l12
getLevels
if 12 l13
getLevels
if 13 l14
getLevels
if 14 l15
getLevels
if 15 l16
getLevels
if 16 l17
getLevels
if 17 l18
getLevels
if 18 l19
getLevels
if 19 l20
end

# Level 1 is the tutorial: only the keys being taught work, and any hit kills.
:l1
loadMap "/map/m0"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 300 70
winKillEnemy 0 2
isTeach true
isDrop false
setCanMove 7 0 38 20
addEnemy 0 1 300 230 0
addEnemy 0 1 420 230 0
initMission "第1关" "新手教学：学会瞄准、蓄力发射和使用道具，击败两名敌人。"
setBlackScreen true 50 0
toMapCue "欢迎来到新手教学"
toYESNO "是否观看战斗说明？"
if 1 explain
goto lesson

:explain
toMapCue "敌人会走向基地并向它开炮"
toMapCue "基地的生命为零即失败"
goto lesson

:lesson
closeBlackScreen
showMapName "新手教学"
playFlash 3 "ffffff"
tremorScreen 2 6
toMapCue "方向键上、下调整角度"
toMapCue "按住5键蓄力，松开发射"
setTeachKey "285"
BoutStart 1
pauseTeach 2
addShortcut 3
toMapCue "按1键使用道具，一次发射三枚炮弹"
setTeachKey "1285"
pauseTeach 4
clearTeachKey
end

:l2
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 300 70
winKillEnemy 0 4
setCanMove 7 0 38 20
addEnemy 0 0 0 0 4 540 230 0
initMission "第2关" "四名敌人正在逼近，瞄准后蓄力发射。"
setControl true
BoutStart 1
end

:l3
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 350 70
winKillEnemy 0 3
setCanMove 7 0 38 20
addEnemy 0 1 0 3 560 220 0
initMission "第3关" "敌人占据了高地，小心他们从高处跳下。"
setControl true
BoutStart 1
end

:l4
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 350 70
winKillEnemy 0 4
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 0 1 2 4 0 0
initMission "第4关" "箱子挡住了炮弹，先把它们打碎。"
setControl true
BoutStart 1
end

:l5
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 400 70
winKillEnemy 0 5
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 0 1 0 3 540 230 0
initMission "第5关" "敌人还有后援，坚持到最后。"
setControl true
BoutStart 1
addEnemyEnd 2
addMoreEnemy 0 0 2 0 0
end

:l6
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 400 70
winKillEnemy 0 5
winBout 12
setCanMove 7 0 38 20
addEnemy 0 1 0 3 560 220 0
addEnemy 0 1 2 440 230 0
initMission "第6关" "十二回合内消灭五名敌人。"
setControl true
BoutStart 1
end

:l7
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 400 70
winKillEnemy 0 5
setCanMove 7 0 38 20
addEnemy 3 3 3 1 1 5 540 230 0
initMission "第7关" "近身的敌人冲了过来，别让他们靠近基地。"
setControl true
BoutStart 1
end

:l8
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 450 70
winKillEnemy 0 5
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 0 1 3 3 5 0 0
initMission "第8关" "敌人越来越多了。"
setControl true
BoutStart 1
end

:l9
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 450 70
winKillEnemy 0 7
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 0 1 1 0 4 560 220 0
initMission "第9关" "第二波敌人即将到来。"
setControl true
BoutStart 1
addEnemyEnd 2
addMoreEnemy 1 3 3 3 0 1
end

:l10
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 500 70
winKillEnemy 0 5
winBout 15
setCanMove 7 0 38 20
addEnemy 2 1 0 0 1 5 540 230 0
initMission "第10关" "重装敌人出现，十五回合内击败他们。"
setControl true
BoutStart 1
end

:l11
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 500 70
winKillEnemy 0 6
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 0 1 3 3 6 0 0
initMission "第11关" "守住基地。"
setControl true
BoutStart 1
end

:l12
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 500 70
winKillEnemy 0 8
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 1 1 0 0 3 5 560 220 0
initMission "第12关" "敌人从高地源源不断地涌来。"
setControl true
BoutStart 1
addEnemyEnd 3
addMoreEnemy 1 2 3 3 0 1
end

:l13
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 550 70
winKillEnemy 0 6
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 1 2 3 3 6 0 0
initMission "第13关" "精锐部队来袭。"
setControl true
BoutStart 1
end

:l14
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 550 70
winKillEnemy 0 6
winBout 14
setCanMove 7 0 38 20
addEnemy 0 1 2 1 3 0 6 540 230 0
initMission "第14关" "十四回合内消灭全部敌人。"
setControl true
BoutStart 1
end

:l15
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 600 70
winKillEnemy 0 9
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 1 1 2 0 3 5 560 220 0
initMission "第15关" "两面夹击，沉着应战。"
setControl true
BoutStart 1
addEnemyEnd 2
addMoreEnemy 1 2 3 3 4 0 1
end

:l16
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 600 70
winKillEnemy 0 7
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 0 1 2 3 4 7 0 0
initMission "第16关" "敌人的炮火越来越猛烈。"
setControl true
BoutStart 1
end

:l17
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 600 70
winKillEnemy 0 9
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 1 2 1 0 3 3 6 540 230 0
initMission "第17关" "最后的防线。"
setControl true
BoutStart 1
addEnemyEnd 3
addMoreEnemy 2 1 3 3 0 1
end

:l18
loadMap "/map/m2"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 650 70
winKillEnemy 0 7
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addRandomEnemy 1 2 3 3 7 0 0
initMission "第18关" "敌人的主力部队到了。"
setControl true
BoutStart 1
end

:l19
loadMap "/map/m3"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 650 70
winKillEnemy 0 10
winBout 18
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 2 1 1 3 3 0 6 540 230 0
initMission "第19关" "十八回合内打退两波进攻。"
setControl true
BoutStart 1
addEnemyEnd 2
addMoreEnemy 2 2 1 3 4 0 1
end

:l20
loadMap "/map/m1"
getPlayerID
initPlayer
setPlayerTo 80 286 1 false
startGame 700 70
winKillEnemy 0 12
setCanMove 7 0 38 20
initEnemySite 520 230 440 230 2
addEnemy 2 2 1 1 0 0 3 3 8 540 230 0
initMission "第20关" "决战！击退全部敌人。"
setControl true
BoutStart 1
addEnemyEnd 3
addMoreEnemy 2 1 1 3 4 0 1
end
