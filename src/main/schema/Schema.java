import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;

/**
 * The greenDAO schema of co.torrafen.fiskal.dao, generated at build time into the directory given
 * as the first argument.
 */
public class Schema {
	public static void main(String[] args) throws Exception {
		org.greenrobot.greendao.generator.Schema schema = new org.greenrobot.greendao.generator.Schema(1, "co.torrafen.fiskal.dao");
		Entity postavke = schema.addEntity("Postavke");
		postavke.addIdProperty();
		postavke.addStringProperty("oib_poduzetnika");
		postavke.addIntProperty("demo_cert");
		Entity racuni = schema.addEntity("Racuni");
		racuni.addIdProperty();
		racuni.addStringProperty("oznakaPP");
		racuni.addStringProperty("jir");
		new DaoGenerator().generateAll(schema, args[0]);
	}
}
