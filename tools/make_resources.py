#!/usr/bin/env python3
"""Writes every file of src/main/resources; standard library only, deterministic output.

/res (GameEngine.initResources): count byte, a length byte per entry, the paths, a type byte per entry.
Texts (loadTextData): ints 0, file size, count; per entry a short length and the bytes.
Data 5/6/7 (readUnsignedBits): MSB-first bit fields after 32 ignored bits.
Images are plain placeholder rectangles; each music track is a short format-0 MIDI tune.
"""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))

def png(w, h, pal, rects=(), clear=False):
    """8-bit palette PNG filled with index 0 (transparent if clear), then rects (x, y, w, h, index)."""
    px = [bytearray(w) for _ in range(h)]
    for x, y, rw, rh, i in rects:
        for row in px[y:y + rh]:
            row[x:x + rw] = bytes([i]) * rw
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal)) + chunk(b'tRNS', b'\0') * clear
            + chunk(b'IDAT', zlib.compress(b''.join(b'\0' + r for r in px), 9)) + chunk(b'IEND', b''))

def tint(i, s=0.35):  # a distinct light colour per image
    return int(''.join('%02x' % int(c * 255) for c in colorsys.hsv_to_rgb(i * 0.618034 % 1, s, 0.95)), 16)

BLOCK = [0x808080, 0x2050FF, 0xFF2020, 0xFFE000, 0x20C020, 0xA05000, 0xFF30FF]  # grey + piece colours 0-5
# advance widths of glyphs 0-103 (charWidths in GameEngine.initResources, which gives 104-111 a width of 7);
# a glyph box is one pixel narrower
WIDTHS = bytes.fromhex('050507080b09050808060603070307070607070807070708070303070707070d0a080a080807090905080808'
                       '0a090a090a08090909090b080809050304070705030507090808090909090908080808080409090809090a0a'
                       '0a0808070a080a0b0707080809060a08')
# (w, h) per index from the drawRegion calls and layout arithmetic (19 shadow, 25 marker sheet up to x 285,
# 38 dial = 40x33 wardrobe cell highlight); others are 40x40 pictures
SIZES = {12: (48, 6), 13: (48, 6), 40: (48, 6), 15: (60, 70), 16: (60, 70), 17: (120, 40), 18: (160, 50),
    19: (80, 10), 20: (153, 225), 21: (40, 22), 22: (40, 22), 23: (96, 32), 24: (24, 24), 25: (300, 23),
    26: (80, 99), 27: (170, 26), 29: (1230, 30), 31: (60, 110), 32: (160, 60), 33: (24, 24), 34: (16, 16),
    35: (24, 24), 36: (232, 14), 37: (168, 24), 38: (40, 33), 57: (208, 112), 58: (165, 40), 59: (16, 40),
    60: (16, 28), 61: (150, 23), 62: (170, 13), 63: (315, 34), 64: (130, 25), 65: (100, 8), 66: (100, 8),
    67: (50, 5), 68: (170, 28), 69: (110, 11), 71: (100, 120), 88: (176, 200), 89: (96, 48), 90: (176, 120),
    91: (120, 60), 92: (60, 60), 93: (120, 80), 94: (120, 60),
    **{i: (36, 36) for i in range(41, 57)}, **{i: (240, 80) for i in range(72, 88)},
    **{i: (300, 23) for i in (28, 30, 39, 70)}}  # 28/30/39/70 unreferenced; sized to serve as markerImage too

def image(i):
    w, h = SIZES.get(i, (40, 40))
    if i == 57:  # font: 16x7 cells of 13x16, one box per glyph
        return png(w, h, [0, 0x101050], [(g % 16 * 13, g // 16 * 16 + 2, max(2, (WIDTHS[g:g + 1] or b'\7')[0] - 1), 12, 1)
                                         for g in range(112)], True)
    if i == 20:  # tile atlas per colour: single, vertical, horizontal, 2x2 (GameLogic particle tables)
        return png(w, h, BLOCK, [r for c in range(6) for r in ((9 + 24 * c, 201, 24, 24, c + 1),
                   (3 + c % 2 * 24, c // 2 * 51, 24, 51, c + 1), (c % 3 * 51, 153 + c // 3 * 24, 51, 24, c + 1),
                   (51 + c % 2 * 51, c // 2 * 51, 51, 51, c + 1))])
    if i == 23:  # debris: 16x15, 10x10 and 7x7 sprites per piece colour
        return png(w, h, BLOCK, [(c * s, y, s, t, c + 1) for y, s, t in ((0, 16, 15), (15, 10, 10), (25, 7, 7))
                                 for c in range(6)])
    if i == 29:  # 40 item icons of 30x30 (one colour per wardrobe tab), disabled frame at x 1200
        return png(w, h, [0x909090] + [tint(k, 0.5) for k in range(8)], [(k * 30, 0, 30, 30, 1 + k // 5) for k in range(40)])
    if i == 89:  # charms: 24x24 at (0,0), (24,0), (0,24), (24,24), 48x48 at (48,0)
        return png(w, h, [0xFFFFFF, 0xFF8000, 0x00C0FF, 0x80FF00, 0xC000FF],
                   [(0, 0, 24, 24, 1), (24, 0, 24, 24, 2), (0, 24, 24, 24, 3), (24, 24, 24, 24, 4), (48, 0, 48, 48, 1)])
    if i == 36:  # HUD strip drawn over the 10 px energy bar: opaque only below it
        return png(w, h, [0, tint(i)], [(0, 10, w, 4, 1)], True)
    return png(w, h, [tint(i)])

# ---------------------------------------------------------------- bit-packed data
def bits(buf, pos, fields):
    for n, v in fields:
        assert 0 <= v < 1 << n, (pos, n, v)
        for k in range(n):
            if v >> (n - 1 - k) & 1:
                buf[(pos + k) // 8] |= 0x80 >> (pos + k) % 8
        pos += n
    return pos

def items():  # res 5: 40 x (slot 3, world 4, level 4); page 5t+i is item i of wardrobe tab t
    d = bytearray(59)  # item 0 of a tab is free (claimed at start) and matches no level: world/level 15
    for p in range(40):
        t, i = divmod(p, 5)
        bits(d, 32 + p * 11, [(3, t), (4, t if i else 15), (4, i - 1 if i else 15)])
    return bytes(d)

def arcade():  # res 6: 57-bit record at 32 + (world*4 + column)*57 for columns 0-2, gently harder
    d = bytearray(225)
    for w in range(8):
        for c in range(3):
            n = w * 3 + c
            bits(d, 32 + (w * 4 + c) * 57, [
                (11, 600 + 50 * n),                  # bar size: start at a third, win when full
                (2, 1 + (w >= 5)), (8, 250 - 5 * n),  # drain step, drain interval ms
                (6, 60 - w * 2), (2, 1 + (w >= 6)),   # the alternative interval and step
                (4, 3 + c),                           # base tally
                (3, 4 + (w >= 2) + (w >= 6)),         # colours in play
                (5, 0 if w < 4 else 6 + 3 * (w - 4) + c), (5, 0 if w < 2 else 8 + 3 * (w - 2) + c),  # % 2x2, % 2-cell
                (3, 0), (3, min(4, n // 5)),          # unused, difficulty 0-4
                (3, 0 if w < 2 else 1 + (w - 2) // 2), (2, 0 if w < 4 else 1 + (w == 7))])  # max 2-cell, max 2x2
    return bytes(d)

# rows top to bottom: digit = single of colour 0-5; A-F vertical, a-f horizontal, S-X 2x2 of colour 0-5
PUZZLES = [  # (move limit, mid-tier moves, top-tier moves, base, mid, top score, rows)
    (8, 4, 2, 300, 600, 1200, '...... ...... ...... ...... ...... 001011'),
    (10, 5, 3, 350, 700, 1400, '...... ...... ...... ...... 012... 120201'),
    (12, 6, 3, 400, 800, 1600, '...... ...... ...... 3..... 2A3102 1A2031'),
    (14, 7, 4, 450, 900, 1800, '...... ...... ...... 3..2.. 2301B0 aa12B3'),
    (16, 8, 4, 500, 1000, 2000, '...... ...... 3..... 241340 SS3021 SS12ee'),
    (18, 9, 5, 550, 1100, 2200, '...... ...... 2..0.1 042ee3 D241TT D3aaTT'),
    (20, 10, 6, 600, 1200, 2400, '...... ...... 24343. 10ff25 E5VV10 E2VV01'),
    (24, 12, 7, 700, 1400, 2800, '...... 1UU... 4UU203 3aa541 F0WW35 F1WWcc')]

def parse(rows):
    """(row, col, colour, kind, cells); checks bounds, overlap, resting pieces, colour counts, no group of 3."""
    g, own, out = rows.split(), {}, []
    for r in range(6):
        for c in range(6):
            ch = g[r][c]
            if ch == '.' or (r, c) in own:
                continue
            k = 0 if ch.isdigit() else 1 if ch in 'ABCDEF' else 2 if ch in 'abcdef' else 3
            v = int(ch) if k == 0 else ord(ch) - (0, 65, 97, 83)[k]
            cells = [(r + a // 2, c + a % 2) for a in ((0,), (0, 2), (0, 1), (0, 1, 2, 3))[k]]
            for q in cells:
                assert q[0] < 6 and q[1] < 6 and g[q[0]][q[1]] == ch and q not in own, (rows, q)
                own[q] = len(out)
            out.append((r, c, v, k, cells))
    for n, (r, c, v, k, cells) in enumerate(out):
        assert all(q[0] == 5 or (q[0] + 1, q[1]) in own for q in cells), ('floating', r, c)
        grp, todo = {n}, [n]
        while todo:
            for rr, cc in out[todo.pop()][4]:
                for q in ((rr + 1, cc), (rr - 1, cc), (rr, cc + 1), (rr, cc - 1)):
                    m = own.get(q)
                    if m is not None and m not in grp and out[m][2] == v:
                        grp.add(m), todo.append(m)
        assert len(grp) < 3, ('starting group', r, c)
    assert all(sum(p[2] == v for p in out) % 3 == 0 for v in range(6)), rows
    return out

def puzzles():  # res 7: bytes 4-11 = byte offset of each record from byte 12; records byte-aligned
    recs = []
    for lim, mid, top, s1, s2, s3, rows in PUZZLES:
        assert 1 <= top <= mid <= lim
        ps = parse(rows)
        d = bytearray((51 + 11 * len(ps) + 7) // 8)
        bits(d, 0, [(5, lim), (4, mid), (3, top), (10, s1), (11, s2), (13, s3), (5, len(ps))]
             + [f for r, c, v, k, _ in ps for f in ((3, r), (3, c), (3, v), (2, k))])
        recs.append(bytes(d))
    offs = [sum(map(len, recs[:n])) for n in range(8)]
    return bytes(4) + bytes(offs) + b''.join(recs)

# ---------------------------------------------------------------- MIDI
def midi(prog, bpm, notes):  # notes: (key or 0 for a rest, length in eighths)
    ev = b'\0\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:] + bytes([0, 0xC0, prog])
    for n, d in notes:
        t = d * 48
        ev += bytes([0, 0x90, n or 60, 96 if n else 0] + ([0x80 | t >> 7, t & 127] if t > 127 else [t]) + [0x80, n or 60, 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

SONGS = {8: (80, 150, [(72, 1), (76, 1), (79, 1), (76, 1), (74, 2), (71, 2), (72, 1), (74, 1), (76, 2), (72, 4)]),
         9: (0, 110, [(60, 2), (64, 2), (67, 2), (72, 2), (67, 2), (64, 2), (65, 2), (60, 6)]),
         10: (11, 90, [(69, 3), (72, 1), (76, 4), (74, 2), (72, 2), (71, 4), (0, 2), (69, 6)]),
         11: (73, 100, [(67, 2), (69, 2), (71, 4), (74, 2), (71, 2), (67, 4), (69, 2), (67, 6)])}

# ---------------------------------------------------------------- texts
# One line per entry 0-114: '|' breaks the line, '=' repeats the English entry, '@' is a 10-byte name
# slot and '#' a 2-byte number slot that the game overwrites at the byte offsets in SLOTS (per language);
# NUL bytes (drawn as nothing, zero width) pad up to each slot. '-' is 11 NULs for writeDecimal (entry 31);
# entry 105 is the 12-byte C2M-Label slot. Accented letters take the codes of the selectLanguage table.
ACC = dict(zip('àáâäæçèéêëìíîïñòóôöùúûü¿¡', b'\x85\xa0\x83\x8e\x91\x80\x8a\x82\x88\x89\x8d\xa1\x8c\x8b\xa4\x95\xa2\x86\x94\x97\xa3\x96\x9a\xa8\xad'))
SLOTS = {27: [[0]] * 5, 29: [[0]] * 5, 88: [[46], [45], [25], [34], [56]], 89: [[47], [37], [40], [41], [38]],
         90: [[57], [46], [43], [42], [46]], 91: [[57], [45], [43], [36], [46]],
         92: [[160, 260], [176, 264], [156, 234], [131, 234], [162, 237]],
         94: [[0, 58], [0, 76], [0, 94], [0, 96], [0, 73, 145]], 97: [[24], [20], [21], [19], [21]],
         98: [[17, 58, 153], [20, 58, 157], [13, 52, 176], [12, 211], [12, 51, 151]],
         99: [[17, 54], [15, 45, 136], [12, 48], [22, 50], [15]]}
LANGS = ['en-GB', 'fr-FR', 'it-IT', 'de-DE', 'es-ES']
TEXT = {'en-GB': '''BLOCK PUZZLE
Save your new look?
Select
Back
Yes
No
On
Off
OK
Cancel
Continue
English
Français
Italiano
Deutsch
Español
Rotate your phone
Hold your phone upright to play on.
Sound
Play with sound?
Main menu
Play
Wardrobe
Options
Help
Exit
Levels completed:
#
Items won:
#
Blocks cleared:
-
World map
Progress
Sound:
Reset game
How to play
Arcade levels
Puzzle levels
About
The wardrobe
All progress and items will be lost. Sure?
World map
Welcome
City Park
Sunny Beach
Mountain Lodge
Shopping Mall
Concert Hall
Snow Resort
Tropical Island
Fashion Show
Select level
Level 1
Level 2
Level 3
Puzzle
Pause
Resume
Restart
Quit
Sound
Help
Quit this level? Its progress will be lost.
New skirt!
New earrings!
New shoes!
New hairstyle!
New top!
New hat!
New glasses!
New bag!
Well done!
Time is up!
Wear it now
Continue
Choose level
Main menu
Maybe later
Try again
Next
Back
Your wardrobe! Pick a tab, then an item to try on.
Group 3 or more blocks of one colour to clear them and fill the bar!
Turn rows, columns or squares to make groups. Fill the bar before it empties!
Tall and wide blocks appear now. Each counts as one block.
Big square blocks appear now. Turn a square to move them!
Puzzle time! Clear all blocks within the move limit. Fewer moves win a prize!
Well done! Board cleared in # moves. Use fewer moves to win an item!
Great! Board cleared in # moves. A few less and the prize is yours!
Perfect! Board cleared in just # moves! You already own this prize.
Perfect! Board cleared in just # moves! You won a new item!
Congratulations! You completed every world and the fashion show was a hit. Well done, @! Now win every item, @!
Congratulations! You completed every world: you are the star of the show!
@, a new item is yours! Go and try it on, @!
Hi! I am Mia, your style assistant. What is your name?
Enter your name: up and down pick a letter, then press fire.
Nice to meet you, @! Let's start!
Listen, @! The big show is coming and @ is invited! Win the best clothes in eight places. Ready, @?
Good luck, @! See you in the wardrobe, @!
Arrows move the cursor, fire turns the blocks. Group 3 or more of one colour to clear them.
Arcade: the bar keeps draining. Clear blocks to fill it; a full bar wins!
Puzzle: no new blocks fall. Clear the board within the move limit. Few moves win an item!
Win items in the levels and try them on in the wardrobe!
BLOCK PUZZLE|Version 1.0||Flip rows and columns, turn squares and group three blocks of a colour to clear them.||Eight places, four levels each: three arcade levels and a puzzle.||Win forty items and dress up for the big show!||Thanks for playing.
More games
Buy game
Demo
Full version
More great games on our web site!
This is a demo. Buy the full game to play every world!
Enjoyed the demo? Buy the full game!
Thanks for playing the demo!
Buy
Open the web site? The game will close.''', 'fr-FR': '''=
Garder ce nouveau look ?
Choisir
Retour
Oui
Non
Activé
Désactivé
=
Annuler
Continuer
=
=
=
=
=
Tournez le téléphone
Tenez le téléphone droit pour jouer.
Son
Jouer avec le son ?
Menu principal
Jouer
Garde-robe
=
Aide
Quitter
Niveaux terminés :
=
Objets gagnés :
=
Blocs éliminés :
=
Carte du monde
Progression
Son :
Réinitialiser
Comment jouer
Niveaux arcade
Niveaux puzzle
À propos
La garde-robe
Progression et objets seront perdus. Sûr ?
Carte du monde
Bienvenue
Parc de la ville
Plage ensoleillée
Chalet de montagne
Centre commercial
Salle de concert
Station de ski
Île tropicale
Défilé de mode
Choisir un niveau
Niveau 1
Niveau 2
Niveau 3
=
=
Reprendre
Recommencer
Quitter
Son
Aide
Quitter ce niveau ? Sa progression sera perdue.
Nouvelle jupe !
Nouvelles boucles !
Nouvelles chaussures !
Nouvelle coiffure !
Nouveau haut !
Nouveau chapeau !
Nouvelles lunettes !
Nouveau sac !
Bravo !
Temps écoulé !
Le porter
Continuer
Choisir un niveau
Menu principal
Plus tard
Réessayer
Suivant
Retour
Ta garde-robe ! Choisis un onglet, puis un vêtement à essayer.
Réunis 3 blocs ou plus d'une couleur pour les éliminer et remplir la barre !
Tourne lignes, colonnes ou carrés pour former des groupes. Remplis la barre avant qu'elle se vide !
Voici des blocs hauts et larges. Chacun compte pour un bloc.
Voici de grands blocs carrés. Tourne un carré pour les déplacer !
Puzzle ! Élimine tous les blocs en un nombre de coups limité. Moins de coups, un prix !
Bravo ! Plateau vidé en # coups. Fais moins de coups pour gagner un objet !
Super ! Plateau vidé en # coups. Encore un effort pour le prix !
Parfait ! Plateau vidé en # coups ! Tu as déjà ce prix.
Parfait ! Plateau vidé en # coups ! Tu gagnes un nouvel objet !
Félicitations ! Tu as fini tous les mondes et le défilé est un succès. Bravo, @ ! Gagne maintenant tous les objets, @ !
Félicitations ! Tu as fini tous les mondes : tu es la star du défilé !
@, tu as gagné un nouvel objet ! Essaie-le dans la garde-robe, @ !
Salut ! Je suis Mia, ton assistante de mode. Comment t'appelles-tu ?
Entre ton nom : haut et bas pour la lettre, puis OK.
Enchantée, @ ! C'est parti !
Écoute, @ ! Le défilé approche et @ a une invitation ! Gagne de beaux vêtements dans huit lieux. On y va, @ ?
Bonne chance, @ ! Allez, @ ! À bientôt dans la garde-robe, @ !
Les flèches déplacent le curseur, OK fait tourner les blocs. Réunis 3 blocs d'une couleur pour les éliminer.
Arcade : la barre se vide sans arrêt. Élimine des blocs pour la remplir ; barre pleine, tu gagnes !
Puzzle : aucun bloc ne tombe. Vide le plateau sans dépasser la limite de coups. Peu de coups, un objet !
Gagne des objets dans les niveaux et essaie-les dans la garde-robe !
BLOCK PUZZLE|Version 1.0||Retourne les lignes et les colonnes, tourne les carrés et réunis trois blocs d'une couleur pour les faire disparaître.||Huit lieux de quatre niveaux : trois niveaux arcade et un puzzle.||Gagne quarante objets et habille-toi pour le grand spectacle !||Merci d'avoir joué.
Plus de jeux
Acheter
Démo
Version complète
D'autres super jeux sur notre site !
Ceci est une démo. Achetez le jeu complet pour jouer à tous les mondes !
La démo vous a plu ? Achetez le jeu complet !
Merci d'avoir joué à la démo !
Acheter
Ouvrir le site web ? Le jeu va se fermer.''', 'it-IT': '''=
Salvare il nuovo look?
Scegli
Indietro
Sì
=
Attivo
Disattivo
=
Annulla
Continua
=
=
=
=
=
Ruota il telefono
Tieni il telefono in verticale per giocare.
Audio
Giocare con l'audio?
Menu principale
Gioca
Guardaroba
Opzioni
Aiuto
Esci
Livelli completati:
=
Oggetti vinti:
=
Blocchi eliminati:
=
Mappa del mondo
Progressi
Audio:
Azzera partita
Come giocare
Livelli arcade
Livelli puzzle
Informazioni
Il guardaroba
Progressi e oggetti andranno persi. Sicuro?
Mappa del mondo
Benvenuto
Parco cittadino
Spiaggia assolata
Baita in montagna
Centro commerciale
Sala concerti
Località sciistica
Isola tropicale
Sfilata di moda
Scegli il livello
Livello 1
Livello 2
Livello 3
=
Pausa
Riprendi
Ricomincia
Esci
Audio
Aiuto
Uscire dal livello? I progressi andranno persi.
Nuova gonna!
Nuovi orecchini!
Nuove scarpe!
Nuova acconciatura!
Nuova maglia!
Nuovo cappello!
Nuovi occhiali!
Nuova borsa!
Ben fatto!
Tempo scaduto!
Indossalo ora
Continua
Scegli livello
Menu principale
Più tardi
Riprova
Avanti
Indietro
Il tuo guardaroba! Scegli una scheda, poi un capo da provare.
Unisci 3 o più blocchi di un colore per eliminarli e riempire la barra!
Ruota righe, colonne o quadrati per formare gruppi. Riempi la barra prima che si svuoti!
Ecco blocchi alti e larghi. Ognuno conta come un blocco.
Ecco grandi blocchi quadrati. Ruota un quadrato per spostarli!
Puzzle! Elimina tutti i blocchi entro il limite di mosse. Meno mosse, un premio!
Risolto in # mosse! Usa meno mosse per vincere un oggetto.
Ottimo! Tabellone liberato in # mosse. Ancora uno sforzo per il premio!
Perfetto! Tabellone liberato in # mosse! Hai già questo premio.
Perfetto! Tabellone liberato in # mosse! Hai vinto un nuovo oggetto!
Congratulazioni! Hai completato tutti i mondi e la sfilata è un successo. Complimenti, @! Ora vinci tutti gli oggetti, @!
Congratulazioni! Hai completato tutti i mondi: sei la star della sfilata!
@, hai vinto un nuovo oggetto! Provalo nel guardaroba, @!
Ciao! Sono Mia, la tua assistente di moda. Come ti chiami?
Scrivi il tuo nome: su e giù per la lettera, poi OK.
Che piacere, @! Iniziamo!
Ascolta, @! La sfilata si avvicina e @ ha un invito! Vinci i vestiti più belli in otto posti. Tutto pronto, @?
Forza, @! Ci vediamo presto, @!
Le frecce muovono il cursore, OK ruota i blocchi. Unisci 3 blocchi di un colore per eliminarli.
Arcade: la barra si svuota di continuo. Elimina blocchi per riempirla; barra piena, vittoria!
Puzzle: non cadono nuovi blocchi. Libera il tabellone entro il limite di mosse. Poche mosse, un oggetto!
Vinci oggetti nei livelli e provali nel guardaroba!
BLOCK PUZZLE|Versione 1.0||Gira righe e colonne, ruota i quadrati e unisci tre blocchi di un colore per eliminarli.||Otto luoghi, quattro livelli ciascuno: tre livelli arcade e un puzzle.||Vinci quaranta oggetti e vestiti per il grande spettacolo!||Grazie per aver giocato.
Altri giochi
Acquista
=
Versione completa
Altri fantastici giochi sul nostro sito!
Questa è una demo. Acquista il gioco completo per giocare tutti i mondi!
Ti è piaciuta la demo? Acquista il gioco completo!
Grazie per aver giocato alla demo!
Acquista
Aprire il sito web? Il gioco verrà chiuso.''', 'de-DE': '''=
Neuen Look speichern?
Wählen
Zurück
Ja
Nein
An
Aus
=
Abbrechen
Weiter
=
=
=
=
=
Telefon drehen
Halte das Telefon aufrecht, um weiterzuspielen.
Ton
Mit Ton spielen?
Hauptmenü
Spielen
Kleiderschrank
Optionen
Hilfe
Beenden
Level geschafft:
=
Gewonnene Teile:
=
Entfernte Blöcke:
=
Weltkarte
Fortschritt
Ton:
Spiel zurücksetzen
Spielanleitung
Arcade-Level
Puzzle-Level
Info
Der Kleiderschrank
Fortschritt und Teile gehen verloren. Sicher?
Weltkarte
Willkommen
Stadtpark
Sonnenstrand
Berghütte
Einkaufszentrum
Konzertsaal
Skiort
Tropeninsel
Modenschau
Level wählen
=
=
=
=
=
Weiter
Neustart
Beenden
Ton
Hilfe
Level beenden? Der Fortschritt darin geht verloren.
Neuer Rock!
Neue Ohrringe!
Neue Schuhe!
Neue Frisur!
Neues Oberteil!
Neuer Hut!
Neue Brille!
Neue Tasche!
Gut gemacht!
Die Zeit ist um!
Jetzt anziehen
Weiter
Level wählen
Hauptmenü
Später
Nochmal
Weiter
Zurück
Dein Kleiderschrank! Wähle einen Reiter, dann ein Teil zum Anprobieren.
Bringe 3 oder mehr gleichfarbige Blöcke zusammen, um den Balken zu füllen!
Drehe Reihen, Spalten oder Quadrate, um Gruppen zu bilden. Fülle den Balken, bevor er leer ist!
Jetzt kommen hohe und breite Blöcke. Jeder zählt als ein Block.
Jetzt kommen grosse Quadrate. Drehe ein Quadrat, um sie zu bewegen!
Puzzlezeit! Entferne alle Blöcke mit begrenzten Zügen. Wenige Züge bringen einen Preis!
Geschafft! Brett leer nach # Zügen. Mit weniger Zügen gewinnst du ein Teil!
Toll! Brett leer nach # Zügen. Nur ein paar weniger bis zum Preis!
Perfekt! Brett leer nach nur # Zügen! Diesen Preis hast du schon.
Perfekt! Brett leer nach nur # Zügen! Du gewinnst ein neues Teil!
Glückwunsch! Du hast alle Welten geschafft, die Modenschau war ein Erfolg. Bravo, @! Gewinne jetzt noch alle Teile, @!
Glückwunsch! Du hast alle Welten geschafft und bist der Star der Modenschau!
@, du hast ein neues Teil gewonnen! Probiere es im Kleiderschrank an, @!
Hallo! Ich bin Mia, deine Modeberaterin. Wie heisst du?
Gib deinen Namen ein: hoch und runter für den Buchstaben, dann OK.
Freut mich, @! Los geht's!
Hör zu, @! Die grosse Modenschau kommt und du bist eingeladen! Gewinne die schönsten Kleider an acht Orten. Bist du bereit, @?
Viel Glück, @! Bis bald, @!
Die Pfeile bewegen den Cursor, OK dreht die Blöcke. Bringe 3 Blöcke einer Farbe zusammen.
Arcade: Der Balken leert sich ständig. Entferne Blöcke, um ihn zu füllen; voller Balken gewinnt!
Puzzle: Es fallen keine Blöcke nach. Leere das Brett innerhalb der Zuggrenze. Wenige Züge bringen ein Teil!
Gewinne Teile in den Leveln und probiere sie im Kleiderschrank an!
BLOCK PUZZLE|Version 1.0||Spiegle Reihen und Spalten, drehe Quadrate und bilde Gruppen aus drei Steinen einer Farbe, um sie abzuräumen.||Acht Orte mit je vier Levels: drei Arcade-Levels und ein Puzzle.||Gewinne vierzig Sachen und zieh dich für die grosse Show an!||Danke fürs Spielen.
Mehr Spiele
Kaufen
=
Vollversion
Weitere tolle Spiele auf unserer Website!
Dies ist eine Demo. Kaufe das ganze Spiel für alle Welten!
Hat dir die Demo gefallen? Kaufe das ganze Spiel!
Danke fürs Spielen der Demo!
Kaufen
Website öffnen? Das Spiel wird beendet.''', 'es-ES': '''=
¿Guardar tu nuevo look?
Elegir
Atrás
Sí
=
Activado
Desactivado
=
Cancelar
Continuar
=
=
=
=
=
Gira el teléfono
Sujeta el teléfono en vertical para jugar.
Sonido
¿Jugar con sonido?
Menú principal
Jugar
Armario
Opciones
Ayuda
Salir
Niveles superados:
=
Objetos ganados:
=
Bloques eliminados:
=
Mapa del mundo
Progreso
Sonido:
Reiniciar juego
Cómo jugar
Niveles arcade
Niveles puzle
Acerca de
El armario
Perderás tu progreso y tus objetos. ¿Seguro?
Mapa del mundo
Bienvenida
Parque urbano
Playa soleada
Cabaña de montaña
Centro comercial
Sala de conciertos
Estación de esquí
Isla tropical
Desfile de moda
Elige nivel
Nivel 1
Nivel 2
Nivel 3
Puzle
Pausa
Continuar
Reiniciar
Salir
Sonido
Ayuda
¿Salir del nivel? Perderás su progreso.
¡Falda nueva!
¡Pendientes nuevos!
¡Zapatos nuevos!
¡Peinado nuevo!
¡Camiseta nueva!
¡Sombrero nuevo!
¡Gafas nuevas!
¡Bolso nuevo!
¡Bien hecho!
¡Se acabó el tiempo!
Ponértelo ya
Continuar
Elegir nivel
Menú principal
Más tarde
Reintentar
Siguiente
Atrás
¡Tu armario! Elige una pestaña y luego una prenda para probártela.
¡Junta 3 o más bloques de un color para eliminarlos y llenar la barra!
Gira filas, columnas o cuadrados para formar grupos. ¡Llena la barra antes de que se vacíe!
Ahora hay bloques altos y anchos. Cada uno cuenta como un bloque.
Ahora hay grandes bloques cuadrados. ¡Gira un cuadrado para moverlos!
¡Hora del puzle! Elimina todos los bloques sin pasar del límite de movimientos. ¡Pocos movimientos, premio!
¡Bien hecho! Tablero despejado en # movimientos. Usa menos para ganar un objeto.
¡Muy bien! Tablero despejado en # movimientos. ¡Un poco menos y el premio es tuyo!
¡Perfecto! Tablero despejado en solo # movimientos. Ya tienes este premio.
¡Perfecto! Tablero despejado en solo # movimientos. ¡Has ganado un objeto nuevo!
¡Enhorabuena! Has completado todos los mundos y el desfile ha sido un éxito. ¡Bravo, @! Ahora gana todos los objetos, @.
¡Enhorabuena! Has completado todos los mundos: ¡eres la estrella del desfile!
@, ¡has ganado un objeto nuevo! Pruébatelo en el armario, @. ¡Sigue así, @!
¡Hola! Soy Mia, tu asistente de moda. ¿Cómo te llamas?
Escribe tu nombre: arriba y abajo eligen la letra, luego OK.
¡Encantada, @! ¡Empecemos!
Escucha, @: ¡el desfile se acerca y @ tiene invitación! Gana la mejor ropa en ocho lugares. ¿Todo listo, @?
¡Buena suerte, @! Nos vemos en el armario.
Las flechas mueven el cursor, OK gira los bloques. Junta 3 bloques de un color para eliminarlos.
Arcade: la barra se vacía sin parar. Elimina bloques para llenarla; ¡barra llena, victoria!
Puzle: no caen bloques nuevos. Despeja el tablero sin pasar del límite de movimientos. ¡Pocos movimientos, un objeto!
¡Gana objetos en los niveles y pruébatelos en el armario!
BLOCK PUZZLE|Versión 1.0||Gira filas y columnas, rota cuadrados y junta tres bloques de un color para eliminarlos.||Ocho lugares, cuatro niveles cada uno: tres niveles arcade y un puzle.||¡Gana cuarenta objetos y vístete para el gran espectáculo!||Gracias por jugar.
Más juegos
Comprar
=
Versión completa
¡Más juegos geniales en nuestra web!
Esta es una demo. ¡Compra el juego completo para jugar todos los mundos!
¿Te ha gustado la demo? ¡Compra el juego completo!
¡Gracias por jugar a la demo!
Comprar
¿Abrir la web? El juego se cerrará.'''}

def enc(s):
    out = [ACC.get(ch.lower(), ord(ch)) for ch in s.replace('|', '\n')]
    assert set(out) - set(range(127)) <= set(ACC.values()), s
    return bytes(out)

def texts(li):
    en, lines = TEXT['en-GB'].split('\n'), TEXT[LANGS[li]].split('\n')
    assert len(lines) == 115, (LANGS[li], len(lines))
    body = b''
    for i, s in enumerate(lines):
        s = en[i] if s == '=' else s
        if s == '-':
            b = bytes(11)  # writeDecimal (entry 31) writes up to 10 digits and a terminating zero
        elif i == 105:
            b = enc(s).ljust(12)  # the 12-byte C2M-Label slot
            assert len(b) == 12 and b.strip()
        else:
            parts, offs, b = s.replace('#', '\0#\0').replace('@', '\0@\0').split('\0'), list(SLOTS.get(i, [[]] * 5)[li]), b''
            for p in parts:
                if p in '#@' and p:
                    o = offs.pop(0)
                    assert len(b) <= o, (LANGS[li], i, len(b), o)
                    b = b.ljust(o, b'\0') + (b'00' if p == '#' else b'_' * 10)
                else:
                    b += enc(p)
            assert not offs, (LANGS[li], i)
        body += struct.pack('>h', len(b)) + b
    return struct.pack('>iii', 0, 12 + len(body), 115) + body

# ---------------------------------------------------------------- /res and output
def put(path, data):
    with open(OUT + path, 'wb') as f:
        f.write(data)

def main():  # /res entries: 0-4 texts, 5-7 data (type 9, read by path), 8-11 MIDI (type 1), 12-94 images (type 0)
    os.makedirs(OUT, exist_ok=True)
    paths, types = [], []
    for i in range(95):
        if i < 8:
            p, t, data = ('/' + LANGS[i] if i < 5 else ('/items.bin', '/arcade.bin', '/puzzles.bin')[i - 5]), 9, \
                         texts(i) if i < 5 else (items, arcade, puzzles)[i - 5]()
        elif i < 12:
            p, t, data = '/m%d.mid' % i, 1, midi(*SONGS[i])
        else:
            p, t, data = '/i%d.png' % i, 0, image(i)
        put(p, data)
        paths.append(p.encode())
        types.append(t)
    put('/res', bytes([95] + [len(p) for p in paths]) + b''.join(paths) + bytes(types))

if __name__ == '__main__':
    main()
