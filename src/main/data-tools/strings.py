# The game's texts, one row per string index: (english, french, italian, german, spanish).
# A row with one text is the same in every language (names). Indices 3..13 are runtime scratch.
S = {}

def t(i, en, fr=None, it=None, de=None, es=None):
    S[i] = (en, fr or en, it or en, de or en, es or en)

t(0, "Flatout 3D")
t(1, "Race over", "Course terminée", "Gara finita", "Rennen beendet", "Carrera terminada")
t(2, "")
for i in range(3, 14):
    t(i, "-")
for i, name in enumerate(["Bullit", "Camino", "Woody", "Compact", "Sting"]):
    t(14 + i, name)
t(19, "Language", "Langue", "Lingua", "Sprache", "Idioma")
t(20, "Back", "Retour", "Indietro", "Zurück", "Atrás")
t(21, "On", "Oui", "Sì", "An", "Sí")
t(22, "Off", "Non", "No", "Aus", "No")
t(23, "English")
t(24, "Français")
t(25, "Deutsch")
t(26, "Italiano")
t(27, "Español")
t(28, "Choose a language", "Choisissez la langue", "Scegli la lingua", "Sprache wählen", "Elige el idioma")
t(29, "Career", "Carrière", "Carriera", "Karriere", "Carrera")
t(30, "Options", "Options", "Opzioni", "Optionen", "Opciones")
t(31, "Help", "Aide", "Aiuto", "Hilfe", "Ayuda")
t(32, "About", "A propos", "Info", "Über", "Acerca de")
t(33, "More games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "Más juegos")
t(34, "Exit", "Quitter", "Esci", "Beenden", "Salir")
t(35, "Yes", "Oui", "Sì", "Ja", "Sí")
t(36, "No", "Non", "No", "Nein", "No")
t(37, "Exit the game?", "Quitter le jeu ?", "Uscire dal gioco?", "Spiel beenden?", "¿Salir del juego?")
t(38, "See more games? The game will close.", "Voir plus de jeux ? Le jeu va se fermer.",
  "Vedere altri giochi? Il gioco si chiuderà.", "Mehr Spiele ansehen? Das Spiel wird beendet.",
  "¿Ver más juegos? El juego se cerrará.")
t(39, "You win!", "Victoire !", "Hai vinto!", "Gewonnen!", "¡Has ganado!")
t(40, "Results", "Résultats", "Risultati", "Ergebnisse", "Resultados")
t(41, "Results", "Résultats", "Risultati", "Ergebnisse", "Resultados")
t(42, "Help", "Aide", "Aiuto", "Hilfe", "Ayuda")
t(43, "bonus tracks", "circuits bonus", "piste bonus", "Bonusstrecken", "circuitos extra")
t(44, "bonus track", "circuit bonus", "pista bonus", "Bonusstrecke", "circuito extra")
t(45, "Reset progress", "Effacer la progression", "Azzera progressi", "Fortschritt löschen", "Borrar progreso")
t(46, "Erase all progress and options?", "Effacer toute la progression et les options ?",
  "Cancellare progressi e opzioni?", "Fortschritt und Optionen löschen?", "¿Borrar todo el progreso y las opciones?")
t(47, "Resume", "Reprendre", "Riprendi", "Weiter", "Continuar")
t(48, "Restart", "Recommencer", "Ricomincia", "Neustart", "Reiniciar")
t(49, "Quit race", "Abandonner", "Abbandona", "Rennen verlassen", "Abandonar")
t(50, "Quit this race?", "Abandonner la course ?", "Abbandonare la gara?", "Rennen verlassen?", "¿Abandonar la carrera?")
t(51, "Choose a championship", "Choisissez un championnat", "Scegli un campionato", "Meisterschaft wählen", "Elige un campeonato")
t(52, "Choose a track", "Choisissez un circuit", "Scegli una pista", "Strecke wählen", "Elige un circuito")
t(53, "Choose your car", "Choisissez votre voiture", "Scegli l'auto", "Wähle dein Auto", "Elige tu coche")
t(54, "Version %1\nDrive the dirt tracks, beat the rivals and unlock every car.",
  "Version %1\nRoulez sur la terre, battez vos rivaux et débloquez toutes les voitures.",
  "Versione %1\nCorri sullo sterrato, batti i rivali e sblocca tutte le auto.",
  "Version %1\nFahre auf Schotter, schlage die Gegner und schalte alle Autos frei.",
  "Versión %1\nCorre en tierra, vence a los rivales y desbloquea todos los coches.")
t(55, "Mudland Cup", "Coupe de la boue", "Coppa del fango", "Schlamm-Cup", "Copa del barro")
t(56, "Desert Cup", "Coupe du désert", "Coppa del deserto", "Wüsten-Cup", "Copa del desierto")
t(57, "Options", "Options", "Opzioni", "Optionen", "Opciones")
t(58, "Winter Cup", "Coupe d'hiver", "Coppa d'inverno", "Winter-Cup", "Copa de invierno")
t(59, "Paused", "Pause", "Pausa", "Pause", "Pausa")
t(60, "Continue", "Continuer", "Continua", "Weiter", "Continuar")
t(61, "Sound", "Son", "Suono", "Ton", "Sonido")
t(62, "Not enough memory to save your progress.", "Pas assez de mémoire pour sauvegarder.",
  "Memoria insufficiente per salvare.", "Nicht genug Speicher zum Speichern.", "No hay memoria para guardar.")
t(63, "OK")
t(64, "Controls", "Commandes", "Comandi", "Steuerung", "Controles")
t(65, "Nitro")
t(66, "Damage", "Dégâts", "Danni", "Schaden", "Daños")
t(67, "Medals", "Médailles", "Medaglie", "Medaillen", "Medallas")
t(68, "The car drives by itself.\nLeft/right or 4/6: steer.\nDown or 8: brake and reverse.\n5 or fire: nitro.\nLeft soft key: pause.",
  "La voiture avance seule.\nGauche/droite ou 4/6 : tourner.\nBas ou 8 : freiner et reculer.\n5 ou feu : nitro.\nTouche gauche : pause.",
  "L'auto accelera da sola.\nSinistra/destra o 4/6: sterza.\nGiù o 8: frena e retromarcia.\n5 o fuoco: nitro.\nTasto sinistro: pausa.",
  "Das Auto fährt von selbst.\nLinks/rechts oder 4/6: lenken.\nUnten oder 8: bremsen und rückwärts.\n5 oder Feuer: Nitro.\nLinke Taste: Pause.",
  "El coche acelera solo.\nIzquierda/derecha o 4/6: girar.\nAbajo u 8: frenar y marcha atrás.\n5 o fuego: nitro.\nTecla izquierda: pausa.")
t(69, "Each nitro charge boosts you for one second. Hard hits give charges back.",
  "Chaque charge de nitro accélère une seconde. Les chocs violents rendent des charges.",
  "Ogni carica di nitro spinge per un secondo. Gli urti forti ridanno cariche.",
  "Jede Nitroladung gibt eine Sekunde Schub. Harte Treffer bringen Ladungen zurück.",
  "Cada carga de nitro impulsa un segundo. Los golpes fuertes devuelven cargas.")
t(70, "Crashes damage your car and it smokes. A car stuck on its roof goes back to the last checkpoint.",
  "Les chocs abîment la voiture qui fume. Une voiture sur le toit repart du dernier point de contrôle.",
  "Gli urti danneggiano l'auto che fuma. Un'auto ribaltata riparte dall'ultimo checkpoint.",
  "Unfälle beschädigen das Auto, es raucht. Ein Auto auf dem Dach startet am letzten Kontrollpunkt.",
  "Los choques dañan el coche y echa humo. Un coche volcado vuelve al último punto de control.")
t(71, "Win medals to open new tracks and cars. All gold in a cup opens its bonus tracks.",
  "Gagnez des médailles pour ouvrir circuits et voitures. Tout en or ouvre les circuits bonus.",
  "Vinci medaglie per aprire piste e auto. Tutto oro apre le piste bonus.",
  "Gewinne Medaillen für neue Strecken und Autos. Alles Gold öffnet die Bonusstrecken.",
  "Gana medallas para abrir circuitos y coches. Todo oro abre los circuitos extra.")
t(72, "Unlocked:%1", "Débloqué :%1", "Sbloccato:%1", "Freigeschaltet:%1", "Desbloqueado:%1")
t(73, "Championships", "Championnats", "Campionati", "Meisterschaften", "Campeonatos")
t(74, "Vibration")
t(129, "%1. %2\\t%3 %4")
t(131, "Vibration: %1", "Vibreur : %1", "Vibrazione: %1", "Vibration: %1", "Vibración: %1")
t(133, "Sound: %1", "Son : %1", "Suono: %1", "Ton: %1", "Sonido: %1")
t(134, "Sound: %1", "Son : %1", "Suono: %1", "Ton: %1", "Sonido: %1")
t(136, "Enable sound? %1", "Activer le son ? %1", "Attivare il suono? %1", "Ton einschalten? %1", "¿Activar sonido? %1")
t(138, "%1 new track(s)", "%1 nouveau(x) circuit(s)", "%1 nuova/e pista/e", "%1 neue Strecke(n)", "%1 circuito(s) nuevo(s)")
t(139, "New: %2 %1", "Nouveau : %2 %1", "Nuovo: %2 %1", "Neu: %2 %1", "Nuevo: %2 %1")
t(141, "Championship finished!", "Championnat terminé !", "Campionato finito!", "Meisterschaft beendet!", "¡Campeonato terminado!")
t(142, "OK")
t(143, "Exit", "Quitter", "Esci", "Ende", "Salir")
t(147, "%1:%2.%3")
t(149, "Press any key", "Appuyez sur une touche", "Premi un tasto", "Taste drücken", "Pulsa una tecla")
t(150, "- locked -", "- verrouillé -", "- bloccata -", "- gesperrt -", "- bloqueado -")
t(153, "Thanks for playing.", "Merci d'avoir joué.", "Grazie per aver giocato.", "Danke fürs Spielen.", "Gracias por jugar.")
LEVEL_NAMES = ["Farm Run", "Mud Creek", "Old Mill", "Pig Hill", "Swamp Loop", "Barn Bonus", "Tractor Bonus", "Mud Free Ride",
               "Dune Dash", "Canyon", "Oasis", "Red Rocks", "Mirage", "Sand Bonus", "Cactus Bonus", "Desert Free Ride",
               "Frost Lap", "Pine Pass", "Ice Lake", "Snow Drift", "Glacier", "Husky Bonus", "Blizzard Bonus", "Winter Free Ride"]
for i, name in enumerate(LEVEL_NAMES):
    t(154 + i, name)
COUNT = 178
