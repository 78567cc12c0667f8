/*
 * Maps a string key and an AppLang to display text, using one immutable nested map built when the
 * Strings object is first used. Each row comes from the private s helper, which takes its five
 * values in fixed EN, RU, DE, FR, ES order, so a swapped argument files text under the wrong
 * language with no error. get is the only public way in: it reads the row for the key, then the
 * entry for the requested language. Returned text is raw, and braced tokens such as {n}, {msg},
 * {t}, {size} or {url} are left in place for callers to fill.
 */
package org.renrozo.lectures.i18n

/**
 * UI string catalog — UI strings, EN/RU/DE/FR/ES shipped, english
 * fallback.
 *
 * Adding a key: add it to [TABLE] with all five language values.
 * Missing language for a key falls back to English
 */
object Strings {

    /** Localized string for [key] in [lang]. Falls back to English, then to the key itself. */
    fun get(key: String, lang: AppLang): String {
        // An unknown key returns here, and the key string itself is handed back, so a misspelled
        // key in a caller shows up as raw text on screen instead of throwing; get never returns
        // null. Keys are matched exactly and case-sensitively by the map lookup, so Login_email
        // and login_email are different keys. An empty key is not in the table and comes back as
        // an empty string.
        val row = TABLE[key] ?: return key
        // Every row in TABLE is built by s, which always fills all five of EN, RU, DE, FR and ES.
        // For those languages the first lookup succeeds, and the English fallback is reached only
        // for an AppLang value that s does not set. The final fallback to the key would need a row
        // with no EN entry, which s cannot produce. Worked example: get("dl_left", AppLang.RU)
        // finds the row, row[RU] is "осталось {t}", and that string is returned unchanged with its
        // placeholder still in it.
        return row[lang] ?: row[AppLang.EN] ?: key
    }

    // ── value table (EN,RU,DE,FR,ES) ────────────────────────────────────────────
    private fun s(en: String, ru: String, de: String, fr: String, es: String): Map<AppLang, String> = mapOf(
        AppLang.EN to en,
        AppLang.RU to ru,
        AppLang.DE to de,
        AppLang.FR to fr,
        AppLang.ES to es,
    )

    /**
     * Keys are grouped by screen prefix (common_, login_, catalog_, dl_, player_, settings_,
     * dict_, notebook_, sel_, bkm_) only by convention; the lookup ignores the prefix. mapOf keeps
     * the last pair for a repeated key, so adding a key that already exists silently replaces the
     * earlier row instead of failing. Placeholder names in braces must be spelled the same in all
     * five values, but their position may move: "{t} left" in English becomes "noch {t}" in
     * German. Whitespace can matter, such as the leading space in dl_queued_suffix, so
     * translations keep it.
     */
    private val TABLE: Map<String, Map<AppLang, String>> = mapOf(
        // common / shared
        "common_save" to s("Save", "Сохранить", "Speichern", "Enregistrer", "Guardar"),
        "common_cancel" to s("Cancel", "Отмена", "Abbrechen", "Annuler", "Cancelar"),
        "common_close" to s("Close", "Закрыть", "Schließen", "Fermer", "Cerrar"),
        "common_delete" to s("Delete", "Удалить", "Löschen", "Supprimer", "Eliminar"),
        "common_server" to s("Server", "Сервер", "Server", "Serveur", "Servidor"),
        "common_base_url" to s("Base URL", "Базовый URL", "Basis-URL", "URL de base", "URL base"),
        "common_retry" to s("Retry", "Повторить", "Wiederholen", "Réessayer", "Reintentar"),

        // login
        "login_subtitle" to s(
            "Offline lecture player", "Оффлайн-плеер лекций",
            "Offline-Vortragsplayer", "Lecteur de conférences hors ligne",
            "Reproductor de conferencias sin conexión",
        ),
        "login_email" to s("Email", "Эл. почта", "E-Mail", "E-mail", "Correo"),
        "login_send_email" to s(
            "Send login email", "Отправить письмо для входа",
            "Login-E-Mail senden", "Envoyer l'e-mail de connexion", "Enviar correo de acceso",
        ),
        "login_checking_human" to s(
            "Checking you are human…", "Проверка, что вы человек…",
            "Prüfe, ob Sie ein Mensch sind…", "Vérification que vous êtes humain…",
            "Comprobando que eres humano…",
        ),
        "login_captcha_error" to s(
            "CAPTCHA error: {msg}", "Ошибка CAPTCHA: {msg}",
            "CAPTCHA-Fehler: {msg}", "Erreur CAPTCHA : {msg}", "Error de CAPTCHA: {msg}",
        ),
        "login_captcha_failed" to s(
            "CAPTCHA check failed, try again", "Проверка CAPTCHA не пройдена, попробуйте ещё раз",
            "CAPTCHA-Prüfung fehlgeschlagen, erneut versuchen",
            "Échec de la vérification CAPTCHA, réessayez",
            "Fallo de CAPTCHA, inténtalo de nuevo",
        ),
        "login_sent_to" to s(
            "We sent a login email to", "Мы отправили письмо для входа на",
            "Wir haben eine Login-E-Mail gesendet an", "Nous avons envoyé un e-mail de connexion à",
            "Enviamos un correo de acceso a",
        ),
        "login_tap_or_code" to s(
            "Tap the link in the email on this device — or type the 6-digit code from the email:",
            "Откройте ссылку из письма на этом устройстве — или введите 6-значный код из письма:",
            "Tippen Sie auf den Link in der E-Mail auf diesem Gerät — oder geben Sie den 6-stelligen Code aus der E-Mail ein:",
            "Ouvrez le lien de l'e-mail sur cet appareil — ou saisissez le code à 6 chiffres reçu :",
            "Abre el enlace del correo en este dispositivo — o escribe el código de 6 dígitos del correo:",
        ),
        "login_code_label" to s(
            "6-digit code", "6-значный код", "6-stelliger Code", "Code à 6 chiffres", "Código de 6 dígitos",
        ),
        "login_login" to s("Log in", "Войти", "Anmelden", "Se connecter", "Iniciar sesión"),
        "login_use_another" to s(
            "Use another email", "Другой адрес", "Andere E-Mail verwenden", "Utiliser un autre e-mail", "Usar otro correo",
        ),
        "login_invalid_code" to s(
            "Invalid or expired code", "Неверный или устаревший код",
            "Ungültiger oder abgelaufener Code", "Code invalide ou expiré", "Código no válido o caducado",
        ),

        // catalog
        "catalog_title" to s("Lectures", "Лекции", "Vorträge", "Conférences", "Conferencias"),
        "action_refresh" to s("Refresh", "Обновить", "Aktualisieren", "Actualiser", "Actualizar"),
        "action_settings" to s("Settings", "Настройки", "Einstellungen", "Paramètres", "Ajustes"),
        "action_clear" to s("Clear", "Очистить", "Löschen", "Effacer", "Borrar"),
        "action_play" to s("Play", "Играть", "Abspielen", "Lire", "Reproducir"),
        "action_delete" to s("Delete", "Удалить", "Löschen", "Supprimer", "Eliminar"),
        "catalog_search_hint" to s(
            "Search by name or date", "Поиск по названию или дате",
            "Nach Name oder Datum suchen", "Rechercher par nom ou date", "Buscar por nombre o fecha",
        ),
        "filter_all" to s("All", "Все", "Alle", "Tout", "Todo"),
        "filter_downloaded" to s(
            "Downloaded", "Скачанные", "Heruntergeladen", "Téléchargés", "Descargados",
        ),
        "filter_filters" to s("Filters", "Фильтры", "Filter", "Filtres", "Filtros"),
        "filter_sort_by" to s("Sort by", "Сортировка", "Sortieren", "Trier par", "Ordenar por"),
        "sort_recent" to s(
            "Recent", "Недавние", "Zuletzt", "Récents", "Recientes",
        ),
        "sort_name" to s("Name", "По имени", "Name", "Nom", "Nombre"),
        "sort_date" to s("Date", "По дате", "Datum", "Date", "Fecha"),
        "filter_language" to s("Language", "Язык", "Sprache", "Langue", "Idioma"),
        "filter_any" to s("Any", "Любой", "Beliebig", "Tout", "Cualquiera"),
        "filter_with_bookmarks" to s(
            "With bookmarks only", "Только с закладками", "Nur mit Lesezeichen", "Avec favoris seulement", "Solo con favoritos",
        ),
        // download status strings
        "dl_downloading_n" to s(
            "Downloading {n}", "Загрузка {n}", "Lädt {n}", "Téléchargement {n}", "Descargando {n}",
        ),
        "dl_queued_suffix" to s(
            " (+{n} queued)", " (+{n} в очереди)", " (+{n} in Warteschlange)", " (+{n} en file)", " (+{n} en cola)",
        ),
        "dl_n_queued" to s(
            "{n} queued", "{n} в очереди", "{n} in Warteschlange", "{n} en file", "{n} en cola",
        ),
        "dl_left" to s(
            "{t} left", "осталось {t}", "noch {t}", "{t} restant", "quedan {t}",
        ),
        "dl_cancel_all" to s(
            "Cancel all", "Отменить все", "Alle abbrechen", "Tout annuler", "Cancelar todo",
        ),
        "dl_download_all_shown" to s(
            "⬇  Download all shown ({n})", "⬇  Скачать все показанные ({n})",
            "⬇  Alle angezeigten laden ({n})", "⬇  Télécharger tout ({n})",
            "⬇  Descargar todo ({n})",
        ),
        "catalog_refresh_failed" to s(
            "Refresh failed: {msg}", "Ошибка обновления: {msg}",
            "Aktualisierung fehlgeschlagen: {msg}", "Échec de l'actualisation : {msg}",
            "Error al actualizar: {msg}",
        ),
        "catalog_loading" to s(
            "Loading catalog…", "Загрузка каталога…",
            "Katalog wird geladen…", "Chargement du catalogue…", "Cargando catálogo…",
        ),
        "catalog_empty" to s(
            "Catalog is empty — tap refresh while online.",
            "Каталог пуст — нажмите «Обновить» в сети.",
            "Katalog ist leer — online auf Aktualisieren tippen.",
            "Catalogue vide — actualisez en étant connecté.",
            "Catálogo vacío — actualiza con conexión.",
        ),
        "dl_download_n_q" to s(
            "Download {n} lectures?", "Скачать {n} лекций?",
            "{n} Vorträge herunterladen?", "Télécharger {n} conférences ?",
            "¿Descargar {n} conferencias?",
        ),
        "dl_confirm_body" to s(
            "This will download all {n} lectures shown (~{size}). {net} You can cancel anytime.",
            "Будут скачаны все показанные лекции: {n} (~{size}). {net} Можно отменить в любой момент.",
            "Es werden alle {n} angezeigten Vorträge geladen (~{size}). {net} Jederzeit abbrechbar.",
            "Toutes les {n} conférences affichées seront téléchargées (~{size}). {net} Annulable à tout moment.",
            "Se descargarán las {n} conferencias mostradas (~{size}). {net} Puedes cancelar cuando quieras.",
        ),
        "dl_net_wifi" to s(
            "Wi-Fi only is on.", "Включён режим «только Wi-Fi».",
            "Nur-WLAN ist aktiv.", "Wi-Fi uniquement activé.",
            "Solo Wi-Fi está activado.",
        ),
        "dl_net_mobile" to s(
            "Mobile data may be used.", "Может использоваться мобильный трафик.",
            "Mobile Daten können genutzt werden.", "Les données mobiles peuvent être utilisées.",
            "Pueden usarse datos móviles.",
        ),
        "dl_download" to s(
            "Download", "Скачать", "Herunterladen", "Télécharger", "Descargar",
        ),
        "dl_get" to s("Get", "Скачать", "Laden", "Obtenir", "Obtener"),
        "dl_queued" to s("Queued", "В очереди", "In Warteschlange", "En file", "En cola"),
        "dl_failed" to s("Download failed", "Ошибка загрузки", "Download fehlgeschlagen", "Échec du téléchargement", "Error de descarga"),
        "quality_poor" to s("⚠ quality", "⚠ качество", "⚠ Qualität", "⚠ qualité", "⚠ calidad"),
        "now_playing" to s(
            "Now playing", "Сейчас играет",
            "Wird abgespielt", "En lecture", "Reproduciendo",
        ),
        "action_back" to s(
            "Back", "Назад", "Zurück", "Retour", "Atrás",
        ),

        // player
        "player_marks" to s("Marks", "Заметки", "Notizen", "Repères", "Marcas"),
        "player_marks_n" to s("Marks ({n})", "Заметки ({n})", "Notizen ({n})", "Repères ({n})", "Marcas ({n})"),
        "player_add_bookmark" to s("Add bookmark", "Добавить закладку", "Lesezeichen hinzufügen", "Ajouter un favori", "Añadir favorito"),
        "player_follow_audio" to s("Follow audio", "Следовать за аудио", "Audio folgen", "Suivre l'audio", "Seguir el audio"),
        "player_bookmark_at" to s("Bookmark at {t}", "Закладка на {t}", "Lesezeichen bei {t}", "Favori à {t}", "Favorito en {t}"),
        "player_note_optional" to s("Note (optional)", "Заметка (необязательно)", "Notiz (optional)", "Note (facultatif)", "Nota (opcional)"),
        "player_bookmarks" to s("Bookmarks", "Закладки", "Lesezeichen", "Favoris", "Favoritos"),
        "player_no_bookmarks" to s(
            "No bookmarks yet.\n\nTap the + button (top right) to bookmark the current position, so you can jump back to it later.",
            "Пока нет закладок.\n\nНажмите + (сверху справа), чтобы сохранить текущую позицию и вернуться к ней позже.",
            "Noch keine Lesezeichen.\n\nTippen Sie auf + (oben rechts), um die aktuelle Position zu speichern.",
            "Aucun favori.\n\nAppuyez sur + (en haut à droite) pour marquer la position actuelle.",
            "Aún no hay favoritos.\n\nToca + (arriba a la derecha) para marcar la posición actual.",
        ),
        "player_lang_offline_err" to s(
            "This language isn't downloaded and couldn't be fetched (offline?).",
            "Этот язык не скачан и не удалось загрузить (нет сети?).",
            "Diese Sprache ist nicht geladen und konnte nicht abgerufen werden (offline?).",
            "Cette langue n'est pas téléchargée et n'a pas pu être récupérée (hors ligne ?).",
            "Este idioma no está descargado y no se pudo obtener (¿sin conexión?).",
        ),
        "player_transcript_withdrawn" to s(
            "This transcript has been withdrawn.", "Этот транскрипт отозван.",
            "Dieses Transkript wurde zurückgezogen.", "Cette transcription a été retirée.",
            "Esta transcripción ha sido retirada.",
        ),
        "player_no_transcript" to s(
            "No transcript for this language.", "Нет транскрипта для этого языка.",
            "Kein Transkript für diese Sprache.", "Aucune transcription pour cette langue.",
            "Sin transcripción para este idioma.",
        ),
        "player_show_plus" to s(
            "Show +{lang}", "Показать +{lang}", "+{lang} anzeigen", "Afficher +{lang}", "Mostrar +{lang}",
        ),
        "player_font_smaller" to s(
            "Font A−", "Шрифт A−", "Schrift A−", "Police A−", "Fuente A−",
        ),
        "player_font_bigger" to s(
            "Font A+", "Шрифт A+", "Schrift A+", "Police A+", "Fuente A+",
        ),

        // settings
        "settings_title" to s("Settings", "Настройки", "Einstellungen", "Paramètres", "Ajustes"),
        "settings_account" to s("Account", "Аккаунт", "Konto", "Compte", "Cuenta"),
        "settings_logout" to s("Log out", "Выйти", "Abmelden", "Se déconnecter", "Cerrar sesión"),
        "settings_downloads" to s("Downloads", "Загрузки", "Downloads", "Téléchargements", "Descargas"),
        "settings_wifi_only" to s("Wi-Fi only", "Только Wi-Fi", "Nur WLAN", "Wi-Fi uniquement", "Solo Wi-Fi"),
        "settings_wifi_only_sub" to s(
            "Download lectures only on unmetered networks",
            "Скачивать лекции только по безлимитной сети",
            "Vorträge nur in unlimitierten Netzen laden",
            "Télécharger uniquement sur réseaux illimités",
            "Descargar solo en redes sin límite",
        ),
        "settings_storage" to s(
            "Storage: {size} in {n} lectures",
            "Хранилище: {size} в {n} лекциях",
            "Speicher: {size} in {n} Vorträgen",
            "Stockage : {size} dans {n} conférences",
            "Almacenamiento: {size} en {n} conferencias",
        ),
        "settings_delete_all" to s(
            "Delete all downloads", "Удалить все загрузки", "Alle Downloads löschen",
            "Supprimer tous les téléchargements", "Eliminar todas las descargas",
        ),
        "settings_save_url" to s(
            "Save URL", "Сохранить URL", "URL speichern", "Enregistrer l'URL", "Guardar URL",
        ),
        "settings_url_hint" to s(
            "Change only if you know what you are doing. Default: {url}",
            "Меняйте, только если понимаете, что делаете. По умолчанию: {url}",
            "Nur ändern, wenn Sie wissen, was Sie tun. Standard: {url}",
            "Ne changez que si vous savez ce que vous faites. Défaut : {url}",
            "Cámbialo solo si sabes lo que haces. Predeterminado: {url}",
        ),
        "settings_delete_all_q" to s(
            "Delete all downloads?", "Удалить все загрузки?", "Alle Downloads löschen?",
            "Supprimer tous les téléchargements ?", "¿Eliminar todas las descargas?",
        ),
        "settings_delete_all_body" to s(
            "All downloaded lectures and transcripts will be removed from this device. The catalog and bookmarks stay.",
            "Все скачанные лекции и транскрипты будут удалены с устройства. Каталог и закладки останутся.",
            "Alle heruntergeladenen Vorträge und Transkripte werden vom Gerät entfernt. Katalog und Lesezeichen bleiben.",
            "Toutes les conférences et transcriptions téléchargées seront supprimées de cet appareil. Le catalogue et les favoris restent.",
            "Se eliminarán del dispositivo todas las conferencias y transcripciones descargadas. El catálogo y los favoritos permanecen.",
        ),
        "settings_app_language" to s(
            "App language",
            "Язык приложения",
            "App-Sprache",
            "Langue de l'application",
            "Idioma de la app",
        ),
        "settings_app_language_sub" to s(
            "Language of the app interface",
            "Язык интерфейса приложения",
            "Sprache der App-Oberfläche",
            "Langue de l'interface",
            "Idioma de la interfaz",
        ),
        "settings_appearance" to s(
            "Interface",
            "Интерфейс",
            "Oberfläche",
            "Interface",
            "Interfaz",
        ),

        // ── dictionary   ──────────────────────────────────────────────────────
        "dict_title" to s("Dictionary", "Словарь", "Wörterbuch", "Dictionnaire", "Diccionario"),
        "dict_lookup" to s("Look up", "Найти", "Nachschlagen", "Rechercher", "Buscar"),
        "dict_search_hint" to s(
            "Type a word",
            "Введите слово",
            "Wort eingeben",
            "Saisissez un mot",
            "Escribe una palabra",
        ),
        "dict_searching" to s("Searching…", "Поиск…", "Suche…", "Recherche…", "Buscando…"),
        "dict_no_results" to s(
            "No definitions found",
            "Определения не найдены",
            "Keine Definitionen gefunden",
            "Aucune définition trouvée",
            "No se encontraron definiciones",
        ),
        "dict_error" to s(
            "Search failed",
            "Ошибка поиска",
            "Suche fehlgeschlagen",
            "Échec de la recherche",
            "Error en la búsqueda",
        ),
        "dict_source" to s("Source", "Источник", "Quelle", "Source", "Fuente"),
        "dict_add_to_notebook" to s(
            "Add to notebook",
            "Добавить в блокнот",
            "Zum Notizbuch hinzufügen",
            "Ajouter au carnet",
            "Añadir al cuaderno",
        ),
        "dict_added" to s(
            "Added to notebook",
            "Добавлено в блокнот",
            "Zum Notizbuch hinzugefügt",
            "Ajouté au carnet",
            "Añadido al cuaderno",
        ),
        "dict_hint" to s(
            "Double-tap a word in the transcript, or type one above.",
            "Дважды коснитесь слова в транскрипте или введите его выше.",
            "Doppeltippen Sie ein Wort im Transkript oder geben Sie oben eines ein.",
            "Touchez deux fois un mot dans la transcription, ou saisissez-en un ci-dessus.",
            "Toca dos veces una palabra en la transcripción, o escribe una arriba.",
        ),

        // ── notebook ─────────────────────────────────────────────────────
        "notebook_title" to s("Notebook", "Блокнот", "Notizbuch", "Carnet", "Cuaderno"),
        "notebook_empty" to s(
            "No terms yet",
            "Пока нет терминов",
            "Noch keine Begriffe",
            "Aucun terme",
            "Aún no hay términos",
        ),
        "notebook_open" to s("Notebook", "Блокнот", "Notizbuch", "Carnet", "Cuaderno"),

        // ── selection & note popover ─────────────────────────────────────────
        "sel_add_note" to s(
            "Add note",
            "Добавить заметку",
            "Notiz hinzufügen",
            "Ajouter une note",
            "Añadir nota",
        ),
        "sel_lookup" to s(
            "Look up",
            "В словарь",
            "Nachschlagen",
            "Rechercher",
            "Buscar",
        ),
        "sel_selected_range" to s(
            "Selected passage",
            "Выделенный фрагмент",
            "Ausgewählter Abschnitt",
            "Passage sélectionné",
            "Pasaje seleccionado",
        ),
        // ── bookmark source (sync indicator) ─────────────────────────────
        "bkm_synced" to s(
            "Synced with server",
            "Синхронизировано с сервером",
            "Mit Server synchronisiert",
            "Synchronisé avec le serveur",
            "Sincronizado con el servidor",
        ),
        "bkm_local_only" to s(
            "Saved on this device",
            "Сохранено на устройстве",
            "Auf diesem Gerät gespeichert",
            "Enregistré sur cet appareil",
            "Guardado en este dispositivo",
        ),
    )
}
