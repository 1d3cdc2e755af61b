/**
 * Dossiers des profils joueurs, relatifs à la racine du monde : organisation classique, ou
 * moderne (26.1+, avec dimensions/minecraft/overworld).
 */
enum WorldLayout {
    CLASSIC("playerdata", "stats", "advancements"),
    MODERN("players/data", "players/stats", "players/advancements");

    final String players, stats, advancements;

    WorldLayout(String players, String stats, String advancements) {
        this.players = players;
        this.stats = stats;
        this.advancements = advancements;
    }

    /**
     * Dossier de l'export pour « stats » ou « advancements ».
     */
    String category(String item) {
        return switch (item) {
            case "stats" -> stats;
            case "advancements" -> advancements;
            default -> throw new IllegalArgumentException("Catégorie inconnue : " + item);
        };
    }
}
