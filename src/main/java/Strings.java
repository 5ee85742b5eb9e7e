/*
 * Holds the game's fixed Russian text as static arrays and constants, and reads a script's text
 * resource. The constructor reads the whole file, decodes it as UTF-8 and splits it at '\n' into a
 * queue of event lines. Each nextLines call takes the first line off that queue and splits it at
 * '|'. Callers must therefore call it once per string event, in the script's order.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's text. An instance hands out the localized lines of one script, /res/<binFile>.txt:
 * one line of the file per string event, in the order of the script's events, its lines
 * separated by '|'.
 */
public final class Strings {
	public static final String[] menuItems = { "Новая игра", "Продолжить", "Помощь",
			"Настройки", "Другие игры", "Об игре", "Выход" };

	public static final String[] optionItems = { "Продолжить", "Помощь", "Настройки",
			"Об игре", "Главное меню", "Выход" };

	public static final String[] helpText = {
			"Ёжик ищет дорогу домой через волшебный лес.",
			"Стрелки или клавиши 2, 4, 6, 8 ведут ёжика, пока клавиша нажата.",
			"Собери всё, что просит лес: счётчик в углу экрана покажет, сколько осталось.",
			"Шагни к зверю, чтобы сразиться. Жми 5, когда прицел над огнём: попал - бьёшь ты, промах - бьют тебя.",
			"Шагни к сове или к камню, чтобы узнать новое.",
			"Клавиша 0 - карта, левая функц. клавиша - меню.",
			"В сценке 5 листает разговор, правая функц. клавиша пропускает её." };

	/**
	 * If handed to TextLabel as paragraphs, each empty entry becomes one blank line.
	 */
	public static final String[] aboutText = { "Ёжик в лесу", "Версия 1.0", "",
			"Игра для телефона.", "", "Спасибо, что играете!" };

	public static final String introText = "Осень пришла в лес. Ёжик ушёл далеко за грибами "
			+ "и заблудился. Солнце садится, тропинки путаются, а в чаще бродят волки. "
			+ "Старая сова обещала помочь, если ёжик докажет свою смелость. Собирай "
			+ "дары леса, не бойся зверей и найди дорогу домой, пока Чёрный ворон не "
			+ "закрыл небо над лесом.";

	public static final String[] storyLines = { "Ворон побеждён.", "",
			"Тучи ушли с неба, и лес снова наполнился светом.", "",
			"Сова проводила ёжика до знакомой тропинки.", "",
			"Дома его ждали тёплая печка и сладкий чай.", "",
			"А грибов хватило на всю зиму." };

	public static final String[] finalLines = { "Конец", "Спасибо за игру!" };

	public static final String toggleLabel = "Звук";

	public static final String enabledText = "вкл.";

	public static final String disabledText = "выкл.";

	public static final String controlsLabel = "Управление";

	public static final String controlsNormalText = "обычное";

	public static final String controlsAltText = "другое";

	public static final String upLabel = "Вверх";

	public static final String rightLabel = "Вправо";

	public static final String leftLabel = "Влево";

	public static final String downLabel = "Вниз";

	public static final String loadingText = "Загрузка...";

	public static final String startupQuestion = "Включить звук?";

	public static final String resultTitle = "Ёжик проиграл";

	public static final String resultText = "5 - ещё раз";

	public static final String cheatText = "Уровень пройден!";

	public static final String exitPrompt = "Выйти?";

	public static final String newGameWarning = "Сохранение пропадёт!";

	public static final String newGameHint = "Начать заново?";

	public static final String pressKeyText = "Нажмите 5";

	// Indexed by portraitId
	public static final String[] speakerNames = { "Ёжик", "Сова", "Волк", "Ворон" };

	// Indexed by the text number that /res/0.mpd gives each unit type
	public static final String[] unitTitles = { "Ёжик", "Волк", "Гриб", "Камень", "Сова",
			"Кристалл", "Чёрный ворон" };

	public static final String[] unitDescriptions = {
			"Смелый ёжик ищет дорогу домой. Собери всё, что просит лес.",
			"Серый волк.", "Гриб.", "Старый камень.", "Мудрая сова.",
			"Лесной кристалл.", "Хозяин тёмной чащи." };

	public static final String[] unitInfo = { "Это ты.",
			"Серый волк не пропустит без боя.", "Ёжик нашёл гриб!",
			"На камне надпись: \"Грибы растут там, где волки не ходят\".",
			"Сова: \"Собери всё, что просит лес, и тропа откроется\".",
			"Кристалл сияет! Их в лесу четыре.", "Чёрный ворон ждёт тебя." };

	/**
	 * Queue of unread event lines; nextLines consumes it from the front.
	 */
	private Vector events;

	public Strings(String binFile) throws Exception {
		InputStream in = getClass().getResourceAsStream("/res/" + binFile + ".txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;

		// Collects every byte before decoding, so a multi-byte UTF-8 Cyrillic character is never
		// split across reads.
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}

		in.close();

		events = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
	}

	// The lines of the next string event
	public final String[] nextLines() {
		// Once every event line has been used, elementAt(0) on the empty Vector throws. A line
		// "Hello|Bye" gives {"Hello", "Bye"}.
		Vector lines = split((String) events.elementAt(0), '|');

		// Removing the head is what makes the next call return the following event.
		events.removeElementAt(0);

		String[] result = new String[lines.size()];
		lines.copyInto(result);

		return result;
	}

	/**
	 * Interior empty pieces are kept and a trailing one is dropped. Tracing "a||b|" with '|' gives
	 * "a", "", "b": after the last '|' start is 5, which equals the length. Empty text gives an
	 * empty Vector, so a blank line in the file is still an event, but one with no lines.
	 */
	private static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;

		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}

		// Adds the text after the last separator only when it is non-empty, so a newline at the
		// end of the file adds no extra event.
		if (start < text.length()) {
			parts.addElement(text.substring(start));
		}

		return parts;
	}
}
