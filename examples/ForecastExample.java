import com.norvatia.ml.timeseries.forecast.Forecast;
import com.norvatia.ml.timeseries.forecast.ForecastExecutor;
import com.norvatia.ml.timeseries.forecast.ForecastParameters;
import com.norvatia.ml.timeseries.forecast.ForecastQuery;
import com.norvatia.ml.timeseries.forecast.ForecastTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The part of a host that loads the forecasting algorithms: it reads rows "timestamp,value,..."
 * from a CSV file, forecasts every column through the generic executor, then trains, queries and
 * deletes a stored model for the first column. Everything printed is computed by the library.
 */
public class ForecastExample {

	public static void main(String[] args) throws Exception {
		// Every line must be a data row "timestamp,value,...": a header line would make
		// Long.parseLong fail below.
		List<String> rows = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "examples/hourly.csv"));
		try {
			// The same parameters, asking for 5 forecast points, serve the executor, the trainer
			// and the query.
			ForecastParameters parameters = new ForecastParameters(new JSONObject("{\"forecast\":\"5\"}"));
			System.out.println("Forecast of every column:");
			System.out.println(new ForecastExecutor().execute(new TimeSeriesData(rows), parameters, "forecast").toJSON());

			// The first column: all rows but the last four train the model, which the last four query.
			ArrayList<Long> timestamps = new ArrayList<>();
			ArrayList<Double> values = new ArrayList<>();
			for (String row : rows) {
				// Only the first two fields are read. A row with fewer fields throws
				// ArrayIndexOutOfBoundsException, which the MLException catch does not handle.
				String[] fields = row.split(",");
				timestamps.add(Long.parseLong(fields[0]));
				values.add(Double.parseDouble(fields[1]));
			}
			// With fewer than four rows this is negative and subList throws. With exactly four,
			// the model trains on an empty list.
			int trained = rows.size() - 4;
			ModelKey key = new ModelKey("example-column-1");
			// The sublists are views of the full lists, so they are copied into lists of their
			// own.
			Forecast training = new ForecastTrainer().train(new ArrayList<>(timestamps.subList(0, trained)),
					new ArrayList<>(values.subList(0, trained)), parameters, key);
			System.out.println("Stored model, forecast at training: " + training.getForecast());
			Forecast query = new ForecastQuery().query(new ArrayList<>(timestamps.subList(trained, rows.size())),
					new ArrayList<>(values.subList(trained, rows.size())), parameters, key);
			System.out.println("Stored model, forecast after 4 more points: " + query.getForecast());
			// The same key names the model trained above, so this removes it.
			new ForecastTrainer().delete(key);
			System.out.println("Stored model deleted.");
		} catch (MLException exception) {
			System.out.println(exception.getMessage());
		}
	}
}
