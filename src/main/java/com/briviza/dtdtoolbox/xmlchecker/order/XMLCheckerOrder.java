package com.briviza.dtdtoolbox.xmlchecker.order;

import com.briviza.dtdtoolbox.commons.configuration.Configuration;
import com.briviza.dtdtoolbox.commons.configuration.Order;
import com.briviza.dtdtoolbox.xmlchecker.Messages;
import com.briviza.dtdtoolbox.xmlchecker.utils.Utils;

import java.io.File;
import java.util.Properties;

/**
 * Gestion des informations pour l'outil de validation fonctionnelle<br/> Le
 * fichier de commande contient les informations suivantes :<br />
 * <ul>
 * <li>fichier d'entree : chemin complet de la donnee</li>
 * <li>type d'entree : nature du fichier d'entree</li>
 * <li>fichier de regles et repertoire de regles : chemins des regles</li>
 * <li>fichier de compte-rendu : chemin complet du compte-rendu</li>
 * <li>identifiant temporaire de la demande</li>
 * <li>parsing-check : demande l'application des regles de validation
 * fonctionnelles</li>
 * <li>effect-check : demande l'effet des regles de validation fonctionnelles</li>
 * <li>content-check-only : demande la prise en compte seule des regles de
 * validation fonctionnelles</li>
 * </ul>
 * 
 */
public class XMLCheckerOrder extends Order {

	/** Fichier resultat par defaut : <repertoire DTDToolbox>/out/check_report.xml **/
	private static final String DEFAULT_REPORT_FILE = Configuration
			.getInstance().getDTDToolboxHome()
			+ File.separator
			+ "out"
			+ File.separator + "check_report.xml";

	/** Cle du message donnant le fichier de regles par defaut **/
	private static final String DEFAULT_RULES_FILE = "XMLChecker.DEFAULT_RULES_FILE";

	/** Cle du message donnant le repertoire de regles par defaut **/
	private static final String DEFAULT_RULES_FOLDER = "XMLChecker.DEFAULT_RULES_FOLDER";

	/** chemin du fichier regle **/
	private String ruleFile;

	/** Indique si il faut valider fonctionnellement le contenu **/
	private boolean parsingCheck = true;

	/** Indique si il faut tenir compte de l'effet du controle appliquer **/
	private boolean effectCheck = true;

	/** Indique si il faut uniquement prendre en compte les regles de contenu **/
	private boolean contentCheckOnly = false;

        /** Indique le chemin vers le repertoire de regles **/
        private String rulesPath;

	/**
	 * Constructeur d'un objet XMLCheckerOrder
	 * 
	 */
	public XMLCheckerOrder() {
		// The field initialisers and initDefaultValues set the same three flags. Paths get
		// defaults here, so an order that is never loaded from properties still has rule and
		// report locations.
		initDefaultValues();
	}

	/**
	 * Permet de preciser le chemin du fichier regle
	 * 
	 * @param aRuleFile
	 *            chemin du fichier regle
	 */
	public void setRuleFile(String aRuleFile) {
		ruleFile = aRuleFile;
	}

	/**
	 * Permet de preciser si l'on veut appliquer les regles de validation
	 * fonctionnelle
	 * 
	 * @param isParsingCheck
	 *            vrai si l'on desire effectuer la validation fonctionnelle, faux
	 *            sinon
	 */
	public void setParsingCheck(boolean isParsingCheck) {
		parsingCheck = isParsingCheck;
	}

	/**
	 * Permet de preciser si l'on desire un effet de bord
	 * 
	 * @param isEffectCheck
	 *            vrai si l'on desire un effet de bord, faux sinon
	 */
	public void setEffectCheck(boolean isEffectCheck) {
		effectCheck = isEffectCheck;
	}

	/**
	 * Permet de preciser si l'on ne doit prendre en compte que le contenu
	 * 
	 * @param aContentCheckOnly
	 *            vrai si l'on ne doit prendre en compte que le contenu
	 */
	public void setContentCheckOnly(boolean aContentCheckOnly) {
		contentCheckOnly = aContentCheckOnly;
	}

	/**
	 * Permet d'obtenir le nom du fichier regle
	 * 
	 * @return ruleFile nom du fichier regle
	 */
	public String getRuleFile() {
		return ruleFile;
	}

	/**
	 * Permet de savoir si l'application des controles fonctionnels a ete
	 * demande
	 * 
	 * @return parsingCheck vrai si l'application des controles fonctionnels est
	 *         demande, faux sinon
	 */
	public boolean isParsingCheck() {
		return parsingCheck;
	}

	/**
	 * Permet de savoir si l'on desir avoir leffet de bord du controle
	 * 
	 * @return effectCheck vrai si l'on desir avoir l'effet de bord du controle,
	 *         faux sinon
	 */
	public boolean isEffectCheck() {
		return effectCheck;
	}

	/**
	 * Permet de savoir si l'on ne doit prendre en compte que le controle du
	 * contenu du projet
	 * 
	 * @return contentCheckOnly vrai si l'on ne doit prendre en compte que le
	 *         controle du contenu du projet, faux sinon
	 */
	public boolean isContentCheckOnly() {
		return contentCheckOnly;
	}

        /**
	 * @return rulesPath
	 */
	public String getRulesPath() {
		return rulesPath;
	}

        /**
	 * @param aRulesPath
	 *			chemin vers le repertoire de regles
	 */
	public void setRulesPath(String aRulesPath) {
		rulesPath = aRulesPath;
	}

	/**
	 * The labels come from the same message keys that loadFromProperties reads as property names,
	 * so the output shows the keys an order file uses.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append(Messages.getString("XMLChecker.INPUT_FILE") + "="
				+ this.getInputPath());
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.INPUT_TYPE") + "="
				+ this.getInputType());
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.REPORT_FILE") + "="
				+ this.getReportFile());
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.IR_FILE") + "=" + ruleFile);
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.RULES_PATH") + "="
                                + rulesPath);
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.TMP_ORDER_ID") + "="
				+ this.getTmpOrderId());
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.PARSING_CHECK") + "="
				+ parsingCheck);
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.EFFECT_CHECK") + "="
				+ effectCheck);
		buffer.append(",");
		buffer.append(Messages.getString("XMLChecker.CONTENT_CHECK_ONLY") + "="
				+ contentCheckOnly);
		buffer.append("}");

		return buffer.toString();

	}

	/**
	 * Logs the same fields as toString, one info line each.
	 */
	public void log() {
		getLogger().info(
				Messages.getString("XMLChecker.INPUT_FILE") + "=" + this.getInputPath());
		getLogger().info(
				Messages.getString("XMLChecker.INPUT_TYPE") + "=" + this.getInputType());
		getLogger().info(
				Messages.getString("XMLChecker.REPORT_FILE") + "="	+ this.getReportFile());
		getLogger().info(Messages.getString("XMLChecker.IR_FILE") + "=" + ruleFile);
		getLogger().info(Messages.getString("XMLChecker.RULES_PATH") + "=" + rulesPath);
		getLogger().info(Messages.getString("XMLChecker.TMP_ORDER_ID") + "=" + this.getTmpOrderId());
		getLogger().info(Messages.getString("XMLChecker.PARSING_CHECK") + "=" + parsingCheck);
		getLogger().info(Messages.getString("XMLChecker.EFFECT_CHECK") + "=" + effectCheck);
		getLogger().info(Messages.getString("XMLChecker.CONTENT_CHECK_ONLY") + "=" + contentCheckOnly);
	}

	/**
	 * Permet de charger un ensemble de propriete comme etant les informations
	 * propres a la commande<br />
	 * Gere l'ensemble des informations que l'outil XMLChecker a besoin
	 * 
	 * @param configuration
	 *            ensemble de propriete contenant les informations a charger
	 */
	public void loadFromProperties(Properties configuration) {
		// No base directory is passed to the base class from this overload.
		loadFromProperties(configuration, null);
	}

	/**
	 * Initialise les valeurs par defaut de la commande
	 */
	private void initDefaultValues() {

		this.setReportFile(DEFAULT_REPORT_FILE);

		// The rule file and rule folder defaults are the toolbox home joined to a relative path
		// read from the messages by key. loadFromProperties rebuilds the same values as its
		// fallbacks.
		ruleFile = Configuration.getInstance().getDTDToolboxHome()
				+ File.separator 
				+ Messages.getString(DEFAULT_RULES_FILE);

                rulesPath = Configuration.getInstance().getDTDToolboxHome()
				+ File.separator 
				+ Messages.getString(DEFAULT_RULES_FOLDER);

		// Keep these in step with the field initialisers and with the fallbacks in
		// loadFromProperties.
		parsingCheck = true;
		effectCheck = true;
		contentCheckOnly = false;
	}

	@Override
	@SuppressWarnings("null")
	public void loadFromProperties(Properties configuration, File currentDir) {
		// The base properties are loaded first. Any input type set there is replaced at the end by
		// the value under the XMLChecker key.
		super.loadFromProperties(configuration, currentDir);

		// Values set earlier through setters are overwritten: an absent key gives the default, not
		// the previous value. Read and default paths both go through Utils.toUnixPath.
		ruleFile = Utils.toUnixPath(configuration
				.getProperty(
						Messages.getString("XMLChecker.IR_FILE"),
						Configuration.getInstance().getDTDToolboxHome() + File.separator 
						+ Messages.getString(DEFAULT_RULES_FILE)));
		
		rulesPath = Utils.toUnixPath(configuration
                                .getProperty(
                                                Messages.getString("XMLChecker.RULES_PATH"),
                                                Configuration.getInstance().getDTDToolboxHome() + File.separator 
                                                + Messages.getString(DEFAULT_RULES_FOLDER)));
		
		// DEFAULT_REPORT_FILE was computed once, when the class was initialised. A toolbox home
		// changed after that is not reflected here, unlike the rule defaults above, which are
		// rebuilt on each call.
		this.setReportFile(Utils.toUnixPath(configuration
				.getProperty(
						Messages.getString("XMLChecker.REPORT_FILE"),
						DEFAULT_REPORT_FILE)));

		// Boolean.parseBoolean gives true only for "true" in any case. A value such as "yes", "1"
		// or a typo turns this check off, while an absent key keeps it on.
		parsingCheck = Boolean.parseBoolean(configuration
				.getProperty(Messages.getString("XMLChecker.PARSING_CHECK"),
						Boolean.TRUE.toString()));

		effectCheck = Boolean.parseBoolean(configuration
				.getProperty(Messages.getString("XMLChecker.EFFECT_CHECK"),
						Boolean.TRUE.toString()));

		// The default here is false, so only an explicit true sets content-check-only.
		contentCheckOnly = Boolean.parseBoolean(configuration
				.getProperty(Messages.getString("XMLChecker.CONTENT_CHECK_ONLY"),
						Boolean.FALSE.toString()));
                // There is no default here: an absent key sets the input type to null, which
                // isValid then rejects.
                setInputType(configuration.getProperty(Messages.getString("XMLChecker.INPUT_TYPE")));
	}

	/**
	 * Verifie que le type et le chemin d'entree sont renseignes
	 * 
	 * @return vrai si la commande est valide, faux sinon
	 */
	public boolean isValid() {
		boolean test = true;

                // The literal comes first, so a null value does not throw. Both checks always run,
                // so every missing field is logged, not only the first.
                if ("".equals(getInputType()) || getInputType() == null) {
			getLogger().info(
					Messages.getMessage("XMLCheckerOrder.1",
							Messages.getString("XMLChecker.INPUT_TYPE")));
			test = false;
		}

                if ("".equals(getInputPath()) || getInputPath() == null) {
			getLogger().info(
					Messages.getMessage("XMLCheckerOrder.1",
							Messages.getString("XMLChecker.INPUT_FILE")));
			test = false;
		}

		return test;
	}

}
