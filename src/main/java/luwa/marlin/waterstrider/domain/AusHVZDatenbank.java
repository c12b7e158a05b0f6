/*
 * Copies station time series from a source database into a target database over two JDBC
 * connections. There are two entry points. importPerKlingeldraht takes its pending time ranges
 * from the Klingeldraht repository and runs each station and component in its own transaction.
 * importSince imports everything from a given instant, or from the newest value already stored, up
 * to now. Continuous series pass through werteOhneLücken and loadContinuousValues, which shift
 * timestamps between the two storage conventions and fill gaps. Discrete series and notes are
 * deleted for the range and then inserted again. All timestamps are read and written in a fixed
 * UTC+1 offset.
 */
package luwa.marlin.waterstrider.domain;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import luwa.marlin.sql.SqlHelpers;
import luwa.marlin.waterstrider.domain.aufluf6sung.MinutenRaster;
import luwa.marlin.waterstrider.domain.aufluf6sung.MittelwertSpeicherung;
import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.komponente.Parameter;
import luwa.marlin.waterstrider.domain.komponente.Verlauf;
import luwa.marlin.waterstrider.domain.komponente.WerteDatentyp;
import luwa.marlin.waterstrider.domain.messstelle.ImportEinstellungen;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.repository.KlingeldrahtRepository;
import luwa.marlin.waterstrider.domain.repository.MessstellenRepository;
import luwa.marlin.waterstrider.domain.repository.sql.SQLRepositories;
import luwa.marlin.waterstrider.domain.zeitreihen.DiskreteWerte;
import luwa.marlin.waterstrider.domain.zeitreihen.KontinuierlicheWerte;
import luwa.marlin.waterstrider.domain.zeitreihen.Messreihe;
import luwa.marlin.waterstrider.domain.zeitreihen.Notizen;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.Wert;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeit;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeitUndText;
import luwa.marlin.web.Parameters;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Stateless helper: every member is static, and the connections are passed in by the caller on
 * each call.
 */
public class AusHVZDatenbank {

	/**
	 * Fixed offset with no daylight saving, used for the JDBC Calendar so that reading and writing
	 * Timestamps never depends on the JVM default zone.
	 */
	private static final TimeZone calendarZeitzoneMEZ = TimeZone
			.getTimeZone("GMT+1:00");
	/**
	 * The same +1 offset for Joda, so DateTime values built from database Timestamps match what
	 * was written through calendar().
	 */
	private static final DateTimeZone zeitzoneMEZ = DateTimeZone
			.forOffsetHours(1);

	/**
	 * Cut-over instant: before it, nextStep uses hourly steps for default settings, and
	 * loadContinuousValues rounds to whole hours and averages quarter-hour values.
	 */
	public static final DateTime startOfHVZImport = new DateTime(2016, 5, 1,
			0, 0, 0, 0, zeitzoneMEZ);

	public static final DateTime startOfMeasurement = new DateTime(1800, 1, 1, 0, 0, 0, 0, zeitzoneMEZ);

	/**
	 * For each station marked for import, every component from komponenten() is imported with that
	 * station's settings. Stations with an auxiliary system then get the two Hilfssystem
	 * components as a second pass. Failures are caught per station and component inside
	 * importiereWertePerKlingeldraht, so one failure does not end the loop.
	 */
	public static void importPerKlingeldraht(Parameters params, Connection quelle,
			Connection ziel)
			throws Exception {
		System.out
				.println("--- Beginn des Zeitreihen-Imports über Klingeldraht ---");
		SQLRepositories repositories = new SQLRepositories(quelle, ziel);
		MessstellenRepository messstellenRepository = repositories
				.messstellenRepository();
		for (Messstelle messstelle : messstellenRepository
				.messstellenFürImport()) {
			System.out.println("Importiere Zeitreihe für Messstelle "
					+ messstelle);
			ImportEinstellungen importEinstellungen = ladeImportEinstellungen(
					ziel, messstelle);
			for (Komponente komponente : komponenten()) {
				importiereWertePerKlingeldraht(messstelle, komponente, quelle,
						ziel,
						importEinstellungen);
			}
		}
		for (Messstelle messstelle : messstellenRepository
				.messstellenMitHilfssystem()) {
			System.out
					.println(
							"Importiere Hilfssystem-Zeitreihe als 'Weitere Ganglinie' für Messstelle "
									+ messstelle);
			ImportEinstellungen importEinstellungen = ladeImportEinstellungen(
					ziel, messstelle);
			for (Komponente komponente : komponentenHilfssystem()) {
				importiereWertePerKlingeldraht(messstelle, komponente, quelle,
						ziel,
						importEinstellungen);
			}
		}
		System.out
				.println("--- Ende des Zeitreihen-Imports über Klingeldraht ---");

	}

	/**
	 * An explicit station list in the parameters restricts both passes. If the list is empty,
	 * every import station is used, and every station with an auxiliary system is used in the
	 * second pass.
	 */
	public static void importSince(Parameters params,
			Connection quelle, Connection ziel) throws Exception {

		SQLRepositories repositories = new SQLRepositories(quelle, ziel);
		MessstellenRepository messstellenRepository = repositories
				.messstellenRepository();
		ImportParameter importParameter = ImportParameter.aus(params);
		final List<Messstelle> messstellen = importParameter.messstellen()
				.isEmpty() ? messstellenRepository
				.messstellenFürImport() : importParameter.messstellen();
		for (Messstelle messstelle : messstellen) {
			ImportEinstellungen importEinstellungen = ladeImportEinstellungen(
					ziel, messstelle);
			for (Komponente komponente : komponenten()) {
				importValuesSince(messstelle, komponente, quelle, ziel,
						importEinstellungen,
						importParameter);
			}
		}
		// The auxiliary-system pass iterates its own repository list, so the explicit selection
		// has to be applied again here by skipping stations that are not in it.
		for (Messstelle messstelle : messstellenRepository
				.messstellenMitHilfssystem()) {
			if (!importParameter.messstellen().isEmpty()
					&& !messstellen.contains(messstelle)) {
				continue;
			}
			ImportEinstellungen importEinstellungen = ladeImportEinstellungen(
					ziel, messstelle);
			for (Komponente komponente : komponentenHilfssystem()) {
				importValuesSince(messstelle, komponente, quelle, ziel,
						importEinstellungen,
						importParameter);
			}
		}
	}

	/**
	 * Returns the temp_id that links a station to its extra series. It is empty both when the
	 * station has no station_imports row and when the column is SQL NULL, which wasNull tells
	 * apart from a real 0.
	 */
	private static Optional<Long> weitereGanglinieId(Connection connection,
			Messstelle messstelle)
			throws SQLException {
		final String sql = "SELECT temp_id FROM station_imports WHERE messtellen_nr=?";
		try (PreparedStatement select = connection.prepareStatement(sql)) {
			select.setLong(1, messstelle.nummer());
			try (ResultSet rs = select.executeQuery()) {
				// Falls nicht vorhanden ist temp_id NULL
				if (rs.next()) {
					final long id = rs.getLong("temp_id");
					if (!rs.wasNull()) {
						return Optional.of(id);
					}
				}
				return Optional.empty();
			}
		}
	}

	/**
	 * Creates the extra series row in the parameter-specific definition table and then writes its
	 * generated id into station_imports. The insert must run first to obtain the key. Once the
	 * update has run, weitereGanglinieId and the temp_id subquery in maxStatement both resolve to
	 * this series.
	 */
	private static long erstelleWeitereGanglinieFürHilfssystem(
			Connection connection,
			Messstelle messstelle,
			Parameter parameter) throws SQLException {

		System.out.println(
				"Erstelle 'Weitere Ganglinie' für Hilfssystem von Messstelle " + messstelle);

		final String tabellenname = parameter.tabellennamenTeil()
				+ "_temp_reihen_definition";
		final String sql = "INSERT INTO " + tabellenname
				+ " (messtellen_nr, name) VALUES (?, ?)";
		try (PreparedStatement insertStatement = connection.prepareStatement(sql,
				new String[] { "id" })) {
			insertStatement.setLong(1, messstelle.nummer());
			insertStatement.setString(2, "Hilfsganglinie");
			insertStatement.execute();
			ResultSet generatedKeys = insertStatement.getGeneratedKeys();
			generatedKeys.next();
			final long id = generatedKeys.getLong(1);
			try (PreparedStatement updateStatement = connection.prepareStatement(
					"update station_imports set temp_id=? where messtellen_nr=?")) {
				updateStatement.setLong(1, id);
				updateStatement.setLong(2, messstelle.nummer());
				updateStatement.execute();
			}
			return id;
		}
	}

	/**
	 * Components handled in the main pass, imported in this order for each station.
	 */
	private static List<Komponente> komponenten() {
		return Arrays.asList(
				Komponente.WasserstandGanglinieHauptsystem,
				Komponente.WasserstandGanglinieRedundanzsystem,
				Komponente.WasserstandTagesmaximaHauptsystem,
				Komponente.WasserstandTagesmaximaRedundanzsystem,
				Komponente.WasserstandSystemwerteHauptsystem,
				Komponente.WasserstandSystemwerteRedundanzsystem,
				Komponente.WasserstandHandwerteHauptsystem,
				Komponente.WasserstandHandwerteRedundanzsystem,
				Komponente.WasserstandAbstichGanglinieHauptsystem,
				Komponente.WasserstandAbstichGanglinieRedundanzsystem,
				Komponente.WasserstandAbstichTagesminimaHauptsystem,
				Komponente.WasserstandAbstichTagesminimaRedundanzsystem,
				Komponente.WasserstandAbstichSystemwerteHauptsystem,
				Komponente.WasserstandAbstichSystemwerteRedundanzsystem,
				Komponente.WasserstandAbstichHandwerteHauptsystem,
				Komponente.WasserstandAbstichHandwerteRedundanzsystem,
				Komponente.AbflussGanglinieHauptsystem,
				Komponente.AbflussGanglinieRedundanzsystem,
				Komponente.AbflussTagesmaximaHauptsystem,
				Komponente.AbflussTagesmaximaRedundanzsystem,
				Komponente.AbflussSystemwerteHauptsystem,
				Komponente.AbflussHandwerteHauptsystem,
				Komponente.NotizenHauptsystem,
				Komponente.NotizenRedundanzsystem
		);
	}

	/**
	 * Components that go into the station's extra series rather than the station tables.
	 */
	private static List<Komponente> komponentenHilfssystem() {
		return List.of(
				Komponente.WasserstandGanglinieHilfssystem,
				Komponente.AbflussGanglinieHilfssystem
		);
	}

	/**
	 * Moves a source timestamp forward by one raster width, for example 10:00 with a 15-minute
	 * raster becomes 10:15.
	 */
	private static DateTime pegeldatenToHvz(DateTime zeit, MinutenRaster raster) {
		return zeit.plusMinutes(raster.minuten());
	}

	/**
	 * Converts only when the source stores means at the end of the interval; with storage at the
	 * interval start the time is returned unchanged.
	 */
	private static DateTime pegeldatenToHvz(DateTime zeit,
			ImportEinstellungen importEinstellungen) {
		if (importEinstellungen
				.mittelwertSpeicherungQuelle() == MittelwertSpeicherung.aufAnfangDesIntervalls) {
			return zeit;
		}
		return pegeldatenToHvz(zeit, importEinstellungen.minutenRaster());
	}

	/**
	 * Inverse of pegeldatenToHvz: with a 15-minute raster, 10:15 goes back to 10:00.
	 */
	private static DateTime hvzToPegeldaten(DateTime zeit,
			MinutenRaster raster) {
		return zeit.minusMinutes(raster.minuten());
	}

	private static DateTime hvzToPegeldaten(DateTime zeit,
			ImportEinstellungen importEinstellungen) {
		if (importEinstellungen
				.mittelwertSpeicherungQuelle() == MittelwertSpeicherung.aufAnfangDesIntervalls) {
			return zeit;
		}
		return hvzToPegeldaten(zeit, importEinstellungen.minutenRaster());
	}


	/**
	 * Step width of the continuous grid. Default settings before startOfHVZImport advance one hour
	 * (10:00 to 11:00). Everything else advances by the configured raster, for example 10:00 to
	 * 10:15 with 15 minutes.
	 */
	private static DateTime nextStep(DateTime timestamp,
			ImportEinstellungen importEinstellungen) {
		// Einstellungen für Minutenraster dürfen ab 1. Mai beschränkt
		// werden. Bis dahin waren 1h-Werte im HVZ
		if (importEinstellungen.istDefault() && timestamp
				.isBefore(startOfHVZImport)) {
			return timestamp.plusHours(1);
		}
		return timestamp
				.plusMinutes(importEinstellungen.minutenRaster().minuten());
	}

	/**
	 * Binds series id, start and end as formatted strings, then reads every row into a map keyed
	 * by the time converted back to the source convention. A later row with the same converted
	 * time replaces the earlier one. firstStep and lastStep track the earliest and latest key.
	 * They stay null when there are no rows, which callers handle by checking the map for
	 * emptiness first.
	 */
	private static KontinuierlicheWerte werteOhneLücken(
			PreparedStatement werteQuery,
			Messreihe messreihe,
			Interval zeitraum,
			ImportEinstellungen importEinstellungen)
			throws SQLException {
		werteQuery.setLong(1, messreihe.id());
		setDateTimeString(werteQuery, 2, zeitraum.getStart());
		setDateTimeString(werteQuery, 3, zeitraum.getEnd());
		Map<DateTime, Wert> werte = new HashMap<>();
		DateTime firstStep = null;
		DateTime lastStep = null;


		System.out.println("DEBUG werteOhneLücken für Zeitraum: " + zeitraum);

		try (ResultSet rs = werteQuery.executeQuery()) {
			String spalteWert = messreihe.komponente().spaltennameWert();
			while (rs.next()) {
				DateTime zeit = hvzToPegeldaten(
						new DateTime(rs.getTimestamp("zeit",
								calendar()),
								zeitzoneMEZ), importEinstellungen);
				if (firstStep == null || firstStep.isAfter(zeit)) {
					firstStep = zeit;
				}
				if (lastStep == null || lastStep.isBefore(zeit)) {
					lastStep = zeit;
				}
				// A SQL NULL value becomes an empty Optional and is kept as a gap with its status,
				// not dropped.
				Optional<Double> wert = SqlHelpers.getOptionalDouble(rs,
						spalteWert);
				Optional<Double> umgerechneterWert = wert.map(
						w -> rechneEinheitUm(
								w,
								messreihe
										.messstelle()));
				int status = rs.getInt("status");
				werte.put(zeit, new Wert(umgerechneterWert, status));

			}
		}
		System.out.println("DEBUG werteOhneLücken - fertig (" + werte.size() + " Werte).");

		return new KontinuierlicheWerte(messreihe.messstelle(),
				messreihe.komponente(),
				werte, firstStep, lastStep);
	}

	// TODO: Hier geht's strukturell vermutlich auch besser
	private final static Messstelle SchömbergStauseeSchlichem = new Messstelle(
			4401L);
	private final static Messstelle HRBUrlauMoosfalleTaufachFetzachmoos = new Messstelle(
			76291L);
	private final static Messstelle HRBUrlauMönchEschach = new Messstelle(
			76292L);

	/**
	 * Stations whose source values are in metres; rechneEinheitUm relies on Messstelle equality to
	 * find them.
	 */
	private static final Set<Messstelle> messstellenMitWertenInMeterÜberNN = Set
			.of(
					SchömbergStauseeSchlichem,
					HRBUrlauMoosfalleTaufachFetzachmoos,
					HRBUrlauMönchEschach

			);

	/**
	 * Example: a value of 2.5 at one of the listed stations becomes 250.0; values at every other
	 * station pass through unchanged.
	 */
	private static double rechneEinheitUm(double wert, Messstelle messstelle) {
		if (messstellenMitWertenInMeterÜberNN.contains(messstelle)) {
			return rechneMeterInZentimeterUm(wert);
		}
		return wert;
	}

	private static double rechneMeterInZentimeterUm(double meter) {
		return meter * 100;
	}

	/**
	 * Like werteOhneLücken but without any time shift or grid. Rows go into a TreeSet, so they
	 * come out in the order defined by WertMitZeit, and entries that ordering treats as equal are
	 * kept once.
	 */
	private static DiskreteWerte diskreteWerte(PreparedStatement werteQuery,
			Messreihe messreihe,
			Interval zeitraum)
			throws SQLException {
		werteQuery.setLong(1, messreihe.id());
		setDateTimeString(werteQuery, 2, zeitraum.getStart());
		setDateTimeString(werteQuery, 3, zeitraum.getEnd());
		SortedSet<WertMitZeit> ergebnis = new TreeSet<>();
		try (ResultSet werte = werteQuery.executeQuery()) {
			String werteSpalte = messreihe.komponente().spaltennameWert();
			while (werte.next()) {
				DateTime zeit = new DateTime(
						werte.getTimestamp("zeit", calendar()), zeitzoneMEZ);
				Optional<Double> wert = SqlHelpers.getOptionalDouble(werte,
						werteSpalte);
				Optional<Double> umgerechneterWert = wert.map(
						w -> rechneEinheitUm(
								w,
								messreihe
										.messstelle()));
				int status = werte.getInt("status");
				ergebnis.add(new WertMitZeit(zeit, umgerechneterWert, status));
			}
		}
		return new DiskreteWerte(messreihe.messstelle(), messreihe.komponente(),
				ergebnis);
	}

	/**
	 * Reads notes for the range: the numeric notiz column may be NULL and becomes an empty
	 * Optional, while text and status are taken as they are.
	 */
	private static Notizen notizen(
			PreparedStatement query,
			Messreihe messreihe,
			Interval zeitraum)
			throws SQLException {

		query.setLong(1, messreihe.id());
		setDateTimeString(query, 2, zeitraum.getStart());
		setDateTimeString(query, 3, zeitraum.getEnd());
		SortedSet<WertMitZeitUndText> werte = new TreeSet<>();
		try (ResultSet rs = query.executeQuery()) {
			while (rs.next()) {
				DateTime timestamp = new DateTime(
						rs.getTimestamp("zeit", calendar()), zeitzoneMEZ);
				Optional<Double> notiz = SqlHelpers
						.getOptionalDouble(rs, "notiz");
				werte.add(new WertMitZeitUndText(timestamp, notiz,
						rs.getString("text"), rs.getInt("status")));
			}
		}
		return new Notizen(messreihe.messstelle(), messreihe.komponente(),
				werte);
	}

	/**
	 * Binds station, time, value and status to parameters 1 to 4 of the component's insert SQL. A
	 * null status is written as SQL NULL, which is different from the gap status 0.
	 */
	private static void setValuesForInsert(PreparedStatement insertValue,
			Messstelle messstelle, DateTime step, WerteDatentyp werteDatentyp,
			Optional<Double> mean, Integer status) throws SQLException {
		insertValue.setLong(1, messstelle.nummer());
		setDateTime(insertValue, 2, step);
		werteDatentyp.setzeWert(insertValue, 3, mean);
		if (status != null) {
			insertValue.setInt(4, status);
		} else {
			insertValue.setNull(4, Types.INTEGER);
		}
	}

	/**
	 * Insert variant for the extra series: it binds only series id, time and value, and has no
	 * status parameter.
	 */
	private static void setValuesForInsertTempSeries(PreparedStatement insertValue,
			long tempSeriesId,
			DateTime step, WerteDatentyp werteDatentyp, Optional<Double> mean) throws SQLException {
		insertValue.setLong(1, tempSeriesId);
		setDateTime(insertValue, 2, step);
		werteDatentyp.setzeWert(insertValue, 3, mean);
	}

	/**
	 * Adds to the update batch only when there is both a value and a status, so an existing row is
	 * never overwritten with a gap. Parameters are bound in the order value, status, station,
	 * time.
	 */
	private static void addValuesForUpdate(PreparedStatement updateValue,
			Messstelle messstelle,
			DateTime step,
			WerteDatentyp werteDatentyp,
			Optional<Double> mean,
			Integer status) throws SQLException {
		if (mean.isEmpty() || status == null) {
			return;
		}
		werteDatentyp.setzeWert(updateValue, 1, mean);
		updateValue.setInt(2, status);
		updateValue.setLong(3, messstelle.nummer());
		setDateTime(updateValue, 4, step);
		updateValue.addBatch();
	}

	/**
	 * Extra-series update: it is skipped for empty values and binds value, series id and time.
	 */
	private static void addValuesForUpdateTemp(
			PreparedStatement updateValue,
			long series,
			DateTime step,
			WerteDatentyp werteDatentyp,
			Optional<Double> mean) throws SQLException {
		if (mean.isEmpty()) {
			return;
		}
		werteDatentyp.setzeWert(updateValue, 1, mean);
		updateValue.setLong(2, series);
		setDateTime(updateValue, 3, step);
		updateValue.addBatch();
	}

	/**
	 * Walks the grid from firstStep to lastStep inclusive. Steps up to the newest stored time
	 * become updates, but only where the source has a value at that step. Later steps become
	 * inserts, and missing steps are inserted with an empty value and status 0. Both batches run
	 * at the end, inserts first.
	 */
	private static void loadContinuousValues(
			Komponente komponente,
			Optional<Long> tempSeriesId,
			KontinuierlicheWerte values,
			Optional<DateTime> existingValueMaxTime,
			DateTime startOfComponentImport,
			PreparedStatement insertValue,
			PreparedStatement updateValue,
			ImportEinstellungen importEinstellungen)
			throws SQLException {
		Map<DateTime, Wert> valuesWithoutGaps = values.werte();
		// Returns before any batch runs, so an empty range leaves the target unchanged.
		if (valuesWithoutGaps.isEmpty()) {
			System.out.println("Keine Werte zu importieren.");
			return;
		}
		DateTime firstStep = values.firstStep();
		// When stored data ends before the first new value, and not before the component's start,
		// the grid begins one step after the stored end so the hole between them is filled.
		// Example with a 15-minute raster: stored end 10:00 and first value 10:45 give inserts at
		// 10:15 and 10:30 with status 0, then the value at 10:45.
		if (existingValueMaxTime.isPresent() && existingValueMaxTime.get()
				.isBefore(firstStep)
				&& !existingValueMaxTime.get().isBefore(startOfComponentImport))
		{
			firstStep = nextStep(existingValueMaxTime.get(), importEinstellungen);
		}
		DateTime lastStep = values.lastStep();
		WerteDatentyp werteDatentyp = values.komponente().werteDatentyp();
		Optional<Double> value = Optional.empty();
		Integer status = null;
		// Ab 1. Mai 2016 erlaube ich im Import auch feinere Raster als
		// 15-Minuten-Raster.
		// Von dem Stichtag zurück muss aber weiterhin gerundet werden.
		for (DateTime step = firstStep.isBefore(startOfHVZImport) ?
				firstStep.withMinuteOfHour(0).withSecondOfMinute(0)
					.withMillisOfSecond(0) :
				firstStep;
				!step.isAfter(lastStep); step = nextStep(step, importEinstellungen))
		{
			// Steps at or before the newest stored time are candidates for updates only.
			if (existingValueMaxTime.isPresent() && !step
					.isAfter(existingValueMaxTime.get())) {
				if (valuesWithoutGaps.containsKey(step)) {
					// Steps before the cut-over carry an hourly mean of the values at :00, :15,
					// :30 and :45. If fewer than three of those exist, no update is made for this
					// hour.
					if (step.isBefore(startOfHVZImport)) {
						Wert value00 = valuesWithoutGaps.get(step);
						Wert value15 = valuesWithoutGaps.get(step.plusMinutes(15));
						Wert value30 = valuesWithoutGaps.get(step.plusMinutes(30));
						Wert value45 = valuesWithoutGaps.get(step.plusMinutes(45));
						Optional<Wert> stundenmittel = berechneStundenmittel(value00, value15,
								value30, value45);
						if (stundenmittel.isPresent()) {
							value = stundenmittel.get().wert();
							status = stundenmittel.get().status();
						} else {
							continue;
						}
					} else {
						value = valuesWithoutGaps.get(step).wert();
						status = valuesWithoutGaps.get(step).status();
					}
					// Auxiliary-system values go to the extra series when its id is known;
					// otherwise they use the station form of the statements.
					if (komponente.system() == luwa.marlin.waterstrider.domain.komponente.System.Hilfssystem
							&& tempSeriesId.isPresent()) {
						addValuesForUpdateTemp(updateValue, tempSeriesId.get(), step,
								werteDatentyp,
								value);
					} else {
						addValuesForUpdate(updateValue, values.messstelle(), step, werteDatentyp,
								value,
								status);
					}
				}
			} else {
				if (valuesWithoutGaps.containsKey(step)) {
					// Same hourly mean as above. Here a missing mean still produces an inserted
					// row, as a gap with status 0, so the grid has no holes.
					if (step.isBefore(startOfHVZImport)) {
						Wert value00 = valuesWithoutGaps.get(step);
						Wert value15 = valuesWithoutGaps.get(step.plusMinutes(15));
						Wert value30 = valuesWithoutGaps.get(step.plusMinutes(30));
						Wert value45 = valuesWithoutGaps.get(step.plusMinutes(45));
						Optional<Wert> stundenmittel = berechneStundenmittel(value00, value15,
								value30, value45);
						if (stundenmittel.isPresent()) {
							value = stundenmittel.get().wert();
							status = stundenmittel.get().status();
						} else {
							value = Optional.empty();
							status = 0;
						}
					} else {
						value = valuesWithoutGaps.get(step).wert();
						status = valuesWithoutGaps.get(step).status();
					}
				} else {
					// Steps with no source value are inserted with an empty value.
					value = Optional.empty();
					// Bei Lücken wird der Status 0 gesetzt.
					status = 0;
				}
				if (komponente.system() == luwa.marlin.waterstrider.domain.komponente.System.Hilfssystem
						&& tempSeriesId.isPresent()) {
					setValuesForInsertTempSeries(insertValue, tempSeriesId.get(), step,
							werteDatentyp,
							value);
				} else {
					setValuesForInsert(insertValue, values.messstelle(), step, werteDatentyp,
							value,
							status);
				}
				insertValue.addBatch();
			}
		}
		insertValue.executeBatch();
		updateValue.executeBatch();
	}

	/**
	 * Needs at least three of the four quarter-hour entries to be present. Example: 100 (status
	 * 1), 102 (status 2), missing, 104 (status 1) give a mean of 102.0 with status 2. Two present
	 * entries give no mean.
	 */
	private static Optional<Wert> berechneStundenmittel(Wert value00,
			Wert value15,
			Wert value30,
			Wert value45) {
		List<Wert> values = stripNulls(Arrays.asList(value00, value15, value30, value45));
		if (values.size() > 2) {
			return Optional.of(new Wert(avg(values), maxStatus(values)));
		}
		return Optional.empty();
	}

	/**
	 * Highest status among the values. It starts at 0, so a list with only negative statuses
	 * yields 0.
	 */
	private static int maxStatus(List<Wert> values) {
		int status = 0;
		for (Wert v : values) {
			if (v.status() > status) {
				status = v.status();
			}
		}
		return status;
	}

	/**
	 * Averages only the present values, so entries with an empty value count toward the
	 * three-entry threshold above but not toward the mean. If no value is present the result is
	 * empty.
	 */
	private static Optional<Double> avg(List<Wert> werte) {
		double summe = 0;
		int n = 0;

		for (Wert w : werte) {
			if (w.wert().isPresent()) {
				summe += w.wert().get();
				n += 1;
			}
		}
		if (n == 0) {
			return Optional.empty();
		}
		return Optional.of(summe / n);
	}

	private static List<Wert> stripNulls(List<Wert> values) {
		List<Wert> result = new ArrayList<>();
		for (Wert v : values) {
			if (v != null) {
				result.add(v);
			}
		}
		return result;
	}

	/**
	 * Inserts each discrete value with its time shifted by the component's zeitversatz, which must
	 * match the shift used by löscheDiskreteWerte for the same range.
	 */
	private static void fügeDiskreteWerteEin(PreparedStatement insertValue,
			DiskreteWerte diskrete) throws SQLException {
		if (diskrete.werte().isEmpty()) {
			System.out.println("Keine Werte zu importieren");
			return;
		}
		Komponente komponente = diskrete.komponente();
		WerteDatentyp werteDatentyp = komponente.werteDatentyp();
		for (WertMitZeit messwert : diskrete.werte()) {
			insertValue.setLong(1, diskrete.messstelle().nummer());
			setDateTime(insertValue, 2,
					offsettedTimestamp(messwert.zeit(), komponente));
			werteDatentyp.setzeWert(insertValue, 3, messwert.wert());
			insertValue.setInt(4, messwert.status());
			insertValue.addBatch();
		}
		insertValue.executeBatch();
	}

	/**
	 * Deletes the range with both bounds shifted by zeitversatz, so the rows it removes are
	 * exactly those that fügeDiskreteWerteEin would write for that range.
	 */
	private static void löscheDiskreteWerte(
			PreparedStatement deleteValuesStatement,
			Messstelle messstelle, Komponente komponente, Interval interval)
			throws SQLException {
		deleteValuesStatement.setLong(1, messstelle.nummer());
		setDateTime(deleteValuesStatement, 2,
				offsettedTimestamp(interval.getStart(), komponente));
		setDateTime(deleteValuesStatement, 3,
				offsettedTimestamp(interval.getEnd(), komponente));
		deleteValuesStatement.execute();
	}

	/**
	 * Binds station, time, value, text and status to parameters 1 to 5, the column order of the
	 * insert built in importiereNotizen.
	 */
	private static void insertNotizen(Notizen notizen,
			PreparedStatement insertValue)
			throws SQLException {
		if (notizen.werte().isEmpty()) {
			System.out.println("Keine Notizen zu importieren");
			return;
		}

		WerteDatentyp werteDatentyp = notizen.komponente().werteDatentyp();
		for (WertMitZeitUndText value : notizen.werte()) {
			insertValue.setLong(1, notizen.messstelle().nummer());
			setDateTime(insertValue, 2, value.zeit());
			werteDatentyp.setzeWert(insertValue, 3, value.wert());
			insertValue.setString(4, value.text());
			insertValue.setInt(5, value.status());
			insertValue.addBatch();
		}
		insertValue.executeBatch();
	}

	/**
	 * Runs one continuous import inside its own insert and update statements. When stored data
	 * ends before the requested range, the source query starts at the next grid step after that
	 * end, converted to the source convention. Example with a 15-minute raster and end-of-interval
	 * storage: stored end 10:00, next step 10:15, query start 10:30, which werteOhneLücken maps
	 * back to 10:15.
	 */
	private static void importiereKontinuierlicheWerte(
			Messreihe messreihe,
			PreparedStatement werteQuery,
			Connection ziel,
			Interval zeitraum,
			Optional<DateTime> existingValueMaxTime,
			DateTime startOfComponentImport,
			ImportEinstellungen importEinstellungen)
			throws SQLException {
		String tabellenname = messreihe.komponente().tabellenname();
		System.out.println(
				"Importiere kontinuierliche Werte für Zeitraum " + zeitraum
						.getStart() + " - " + zeitraum.getEnd()
						+ " nach " + tabellenname);
		try (
				PreparedStatement insertValue = ziel
						.prepareStatement(messreihe.komponente().insertSQL());
				PreparedStatement updateValue = ziel
						.prepareStatement(messreihe.komponente().updateSQL()))
		{
			DateTime startOfImport = zeitraum.getStart();
			if (existingValueMaxTime.isPresent() && existingValueMaxTime.get()
					.isBefore(zeitraum.getStart()) && !existingValueMaxTime
					.get().isBefore(startOfComponentImport))
			{
				startOfImport = pegeldatenToHvz(
						nextStep(existingValueMaxTime.get(), importEinstellungen),
						importEinstellungen);
			}
			KontinuierlicheWerte werte = werteOhneLücken(
					werteQuery, messreihe, new Interval(startOfImport, zeitraum.getEnd()),
					importEinstellungen);
			// An auxiliary-system component needs an extra series before anything is written, so a
			// missing one is created here in the same transaction.
			Optional<Long> tempSeriesId = Optional.empty();
			if (messreihe.komponente().system() == luwa.marlin.waterstrider.domain.komponente.System.Hilfssystem) {
				tempSeriesId = weitereGanglinieId(ziel, messreihe.messstelle());
				if (tempSeriesId.isEmpty()) {
					tempSeriesId = Optional.of(erstelleWeitereGanglinieFürHilfssystem(ziel,
							messreihe.messstelle(), messreihe.komponente().parameter()));
				}
			}
			loadContinuousValues(messreihe.komponente(), tempSeriesId, werte,
					existingValueMaxTime,
					startOfComponentImport, insertValue, updateValue, importEinstellungen);

		}
	}

	/**
	 * Reads the source rows first, then replaces the target range: delete, then insert. A repeated
	 * import of the same range therefore does not duplicate rows.
	 */
	private static void importiereDiskreteWerte(Messreihe messreihe,
			PreparedStatement werteQuery,
			Connection ziel,
			Interval zeitraum)
			throws SQLException {
		Komponente komponente = messreihe.komponente();
		String tabellenname = komponente.tabellenname();
		System.out
				.println("Importiere diskrete Werte für Zeitraum " + zeitraum
						.getStart() + " - " + zeitraum.getEnd()
						+ " nach " + tabellenname);
		DiskreteWerte werte = diskreteWerte(werteQuery, messreihe, zeitraum);
		try (
				PreparedStatement deleteStatement = ziel
						.prepareStatement(komponente.deleteSQL());
				PreparedStatement insertStatement = ziel
						.prepareStatement(komponente.insertSQL()))
		{
			löscheDiskreteWerte(deleteStatement, messreihe.messstelle(),
					komponente, zeitraum);
			fügeDiskreteWerteEin(insertStatement, werte);
		}
	}

	/**
	 * Notes use a table-specific insert with the note text. The delete statement has inclusive
	 * bounds on zeit, and old notes are removed before the new ones are read and inserted.
	 */
	private static void importiereNotizen(Messreihe messreihe,
			PreparedStatement werteAbfragen,
			Connection target, Interval zeitraum) throws SQLException {

		Komponente komponente = messreihe.komponente();
		String tabelle = komponente.tabellenname();
		String spaltennameWert = komponente.spaltennameWert();
		try (
				PreparedStatement insertValue = target.prepareStatement(
						"insert into " + tabelle
								+ " (messtellen_nr, zeit, " + spaltennameWert
								+ ", notiztext, status) values (?, ?, ?, ?, ?)");
				PreparedStatement deleteValue = target.prepareStatement(
						"delete from " + tabelle
								+ " where messtellen_nr=? and zeit>=? and zeit<=?");
		) {
			löscheDiskreteWerte(deleteValue, messreihe.messstelle(),
					komponente, zeitraum);
			Notizen notizen = notizen(werteAbfragen, messreihe, zeitraum);
			insertNotizen(notizen, insertValue);
		}
	}

	/**
	 * Turns off auto-commit on both connections so that the data written to the target and the
	 * Klingeldraht marks in the source are committed or rolled back together. Any exception is
	 * printed and both are rolled back, so a failed component leaves its ranges pending and the
	 * caller's loop carries on with the next one.
	 */
	private static void importiereWertePerKlingeldraht(
			Messstelle messstelle,
			Komponente komponente,
			Connection quelle,
			Connection ziel,
			ImportEinstellungen importEinstellungen)
			throws SQLException {
		quelle.setAutoCommit(false);
		ziel.setAutoCommit(false);
		SQLRepositories repositories = new SQLRepositories(quelle, ziel);
		KlingeldrahtRepository klingeldraht = repositories
				.klingeldrahtRepository();
		try (PreparedStatement werteAbfragen = quelle
				.prepareStatement(komponente.werteAbfragenSQL())) {
			// The ranges must be marked before they are queried; zuImportierendeZeiträume then
			// returns the marked ranges.
			klingeldraht.markiereZuImportierendeZeiträume(messstelle,
					komponente);
			List<Interval> zeiträume = klingeldraht
					.zuImportierendeZeiträume(importEinstellungen);
			Optional<Messreihe> optionalMessreihe = messreihe(quelle, messstelle,
					komponente);
			if (optionalMessreihe.isEmpty()) {
				return;
			}
			Messreihe messreihe = optionalMessreihe.get();
			for (Interval zeitraum : zeiträume) {
				if (komponente.parameter() == Parameter.Notiz) {
					importiereNotizen(messreihe, werteAbfragen, ziel, zeitraum);
					continue;
				}
				if (komponente.verlauf() == Verlauf.kontinuierlich) {
					// The newest stored time is read again for each range because earlier ranges
					// in the same transaction may already have added rows.
					Optional<DateTime> max = zeitstempelDesNeuestenWerts(ziel,
							messstelle,
							komponente);
					importiereKontinuierlicheWerte(messreihe, werteAbfragen, ziel, zeitraum,
							max,
							komponente.start(), importEinstellungen);
				}
				if (komponente.verlauf() == Verlauf.diskret) {
					importiereDiskreteWerte(messreihe, werteAbfragen, ziel, zeitraum);
				}
			}
			// Only after every range has been written are the ranges marked as imported. The
			// target is committed before the source.
			klingeldraht.markiereZeiträumeAlsImportiert();
			ziel.commit();
			quelle.commit();
		} catch (Exception e) {
			e.printStackTrace();
			quelle.rollback();
			ziel.rollback();
		}
	}

	/**
	 * Imports one component from a start instant up to the current time. The lower bound is the
	 * requested instant if nothing is stored yet or the stored data ends before that instant.
	 * Otherwise it is the grid step after the stored end. Either way the bound is converted to the
	 * source convention before querying.
	 */
	private static void importValuesSince(Messstelle messstelle,
			Komponente komponente,
			Connection quelle,
			Connection ziel,
			ImportEinstellungen importEinstellungen,
			ImportParameter importParameter)
			throws SQLException {
		Optional<Messreihe> optionalMessreihe = messreihe(quelle, messstelle,
				komponente);
		if (optionalMessreihe.isEmpty()) {
			System.out.println("Keine Messreihe für Messstelle "
					+ messstelle.nummer()
					+ ", Komponente " + komponente.name()
					+ " in 'his_komponente' gefunden.");
			return;
		}
		Messreihe messreihe = optionalMessreihe.get();
		Optional<DateTime> max = zeitstempelDesNeuestenWerts(ziel, messstelle,
				komponente);
		DateTime to = new DateTime();
		DateTime start = new DateTime(
				importParameter.abZeitpunkt().toInstant().toEpochMilli());
		DateTime from;
		if (max.isEmpty() || max.get().isBefore(start)) {
			from = pegeldatenToHvz(start, importEinstellungen);
		} else {
			from = pegeldatenToHvz(nextStep(max.get(), importEinstellungen),
					importEinstellungen);
		}
		try (PreparedStatement valueStatement = quelle
				.prepareStatement(komponente.werteAbfragenSQL())) {
			if (komponente.parameter() == Parameter.Notiz) {
				importiereNotizen(messreihe, valueStatement, ziel, new Interval(from, to));
				return;
			}
			if (komponente.verlauf() == Verlauf.kontinuierlich) {
				importiereKontinuierlicheWerte(messreihe, valueStatement, ziel, new
						Interval(from, to), max, komponente.start(), importEinstellungen);
				return;
			}
			if (komponente.verlauf() == Verlauf.diskret) {
				importiereDiskreteWerte(messreihe, valueStatement, ziel, new
						Interval(from, to));
			}
		}
	}

	/**
	 * Both variants take the station number as their only parameter. For the auxiliary system the
	 * subquery turns it into the extra series' temp_id.
	 */
	private static PreparedStatement maxStatement(Connection target,
			Komponente komponente) throws SQLException {
		String table = komponente.tabellenname();
		if (komponente.system() == luwa.marlin.waterstrider.domain.komponente.System.Hilfssystem) {
			return target.prepareStatement(
					"select max(zeit) as max from " + table
							+ " where reihen_nr=(select temp_id from station_imports where messtellen_nr=?)");
		} else {
			return target.prepareStatement(
					"select max(zeit) as max from " + table
							+ " where messtellen_nr=?");
		}
	}

	/**
	 * The max aggregate returns one row even for an empty table, with a SQL NULL value; wasNull
	 * turns that case into an empty Optional.
	 */
	private static Optional<DateTime> zeitstempelDesNeuestenWerts(
			Connection ziel,
			Messstelle messstelle,
			Komponente komponente)
			throws SQLException {
		try (PreparedStatement maxValue = maxStatement(ziel, komponente)) {
			maxValue.setLong(1, messstelle.nummer());
			try (ResultSet rs = maxValue.executeQuery()) {
				if (rs.next()) {
					Timestamp timestamp = rs.getTimestamp("max", calendar());
					if (!rs.wasNull()) {
						return Optional
								.of(new DateTime(timestamp, zeitzoneMEZ));
					}

				}
				return Optional.empty();
			}
		}
	}

	/**
	 * A station_imports row supplies the raster and how the source stores means. Unknown storage
	 * ids fall back to end-of-interval storage. Stations without a row get the default settings,
	 * which nextStep treats as hourly before startOfHVZImport.
	 */
	private static ImportEinstellungen ladeImportEinstellungen(
			Connection connection, Messstelle messstelle)
			throws SQLException {
		final String sql = "SELECT * FROM station_imports WHERE messtellen_nr=?";
		try (PreparedStatement query = connection.prepareStatement(sql)) {
			query.setLong(1, messstelle.nummer());
			try (ResultSet rs = query.executeQuery()) {
				if (rs.next()) {
					MinutenRaster minutenRaster = new MinutenRaster(
							rs.getInt("minuten_raster"));
					Optional<MittelwertSpeicherung> mittelwertSpeicherungQuelle = MittelwertSpeicherung.ausDatenbankId(
							rs.getInt(
									"mittelwert_speicherung_quelle"));
					return new ImportEinstellungen(minutenRaster,
							mittelwertSpeicherungQuelle.orElse(
									MittelwertSpeicherung.aufEndeDesIntervalls));
				}
			}
		}
		return ImportEinstellungen.defaultEinstellungen();
	}

	/**
	 * Looks up the source series id for a station and component. Only the first row is used, and
	 * no row means the component is skipped by both import paths.
	 */
	static Optional<Messreihe> messreihe(Connection quelle,
			Messstelle messstelle,
			Komponente komponente)
			throws SQLException {
		try (PreparedStatement query = quelle
				.prepareStatement(komponente.messreiheAbfragenSQL())) {
			query.setLong(1, messstelle.nummer());
			try (ResultSet rs = query.executeQuery()) {
				if (rs.next()) {
					return Optional.of(new Messreihe(rs.getLong("mr_id"),
							messstelle, komponente));
				}
				return Optional.empty();
			}
		}
	}


	/**
	 * Adds the component's fixed time offset; used on the insert and delete side of discrete
	 * values.
	 */
	static DateTime offsettedTimestamp(DateTime dateTime,
			Komponente komponente) {
		return dateTime.plus(komponente.zeitversatz());
	}

	/**
	 * Passes null through unchanged, so a null DateTime reaches setTimestamp as null.
	 */
	static private Timestamp timestamp(DateTime dateTime) {
		if (null == dateTime) {
			return null;
		}
		return new Timestamp(dateTime.getMillis());
	}

	/**
	 * Binding with the +1 calendar makes the driver interpret the instant in that offset
	 * regardless of the JVM zone.
	 */
	public static void setDateTime(PreparedStatement statement,
			int parameterIndex,
			DateTime dateTime) throws SQLException {
		statement.setTimestamp(parameterIndex, timestamp(dateTime),
				calendar());
	}

	/**
	 * Query bounds are bound as text in the +1 offset; for example, an instant at 09:00 UTC is
	 * printed with hour 10.
	 */
	private final static DateTimeFormatter timestampFormat = DateTimeFormat
			.forPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(zeitzoneMEZ);

	public static void setDateTimeString(PreparedStatement statement,
			int parameterIndex, DateTime dateTime) throws SQLException {
		statement.setString(parameterIndex,
				timestampFormat.print(dateTime));
	}

	/**
	 * A new instance on each call, because Calendar is mutable and the JDBC calls may change it.
	 */
	private static Calendar calendar() {
		return Calendar.getInstance(AusHVZDatenbank.calendarZeitzoneMEZ);
	}

}
